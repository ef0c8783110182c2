/*
 * Runs one scanning session with the bound ScanService and turns its scanned pages into saved
 * files or a result for a calling app. A service binding starts the first scan. Local broadcasts
 * from the service then feed onPageScanned and onScanStatusChanged, and these post numbered
 * messages to ScanHandler, which drives the screen, the buttons and the dialogs. When the user
 * finishes, a ScanTask worker thread builds a PDF or renames JPEG pages, makes thumbnails and
 * posts its progress back through the same handler. At that point the activity either shows the
 * saved location or returns files to the caller. Because the receiver is unregistered in onPause,
 * onResume replays the service's current pages and status so that no broadcast missed while paused
 * is lost.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingFlag;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingGate;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.PrintFlowHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.job.scan.PdfWriter;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.service.DeleteFileService;
import jp.co.fenrovex.bsd.ad.sdk.extension.service.ScanService;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.BitmapUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaTypeChecker;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

/**
 * Scanning screen. It implements CommandTypes and takes its NFC, share and title-bar helpers from
 * NfcBaseActivity2, and it keeps all its scan state in the fields below, which only the main
 * thread changes apart from the ScanTask and ScanStarter threads.
 */
@SuppressLint("NewApi")
public class IJScanningActivity extends NfcBaseActivity2 implements CommandTypes {

    /**
     * Outcome of handing scanned files back to a calling app; the WARNING value means extra pages
     * were deleted and only the first one was returned.
     */
    private enum ScanResult {
        OK,
        ERROR,
        WARNING_RETURN_ONLY_ONE_FILE
    }

    /**
     * Worker thread that post-processes the scanned pages after the user finishes. It reports
     * progress with message 9 and completion or failure with message 7 to the handler it was
     * given, and the activity reads its getters from the main thread once that message arrives.
     */
    private static class ScanTask extends Thread {

        private Activity activity;

        private ContentResolver resolver;

        /**
         * Private copy of the scanned page paths. convertFiles replaces entries in place with
         * their renamed paths, so after run() it lists the final JPEG paths or the PDF work files.
         */
        private List<String> files;

        /**
         * Null until createPdf succeeds; run() uses null or non-null to choose between JPEG and
         * PDF output.
         */
        private String outputFile;

        /**
         * Paths created by this task that the delete service should remove if the task fails;
         * thumbnails are also generated from these entries.
         */
        private List<String> tempFiles = new ArrayList<String>();

        /**
         * Page count captured at construction, used as the total in progress text even after files
         * is cleared.
         */
        private final int totalCount;

        private SourceType sourceType;

        /**
         * Value of the printer's scan format; 1 makes run() build a PDF first, and any other value
         * keeps the pages as JPEGs.
         */
        private int mode;

        private PrintSettings printSettings;

        private Handler handler;

        /**
         * Index of the last page processed, read by the main thread for message 9; -1 until the
         * first page is done.
         */
        private int currentIndex = -1;

        /**
         * Set from the main thread by cancel() and polled between pages by the worker, hence
         * volatile.
         */
        private volatile boolean cancelled;

        /**
         * Set by fail() before message 7 is posted, so the handler sees it when it checks
         * isFailed().
         */
        private boolean failed;

        /**
         * Rejects a null activity, settings or handler and an empty file list with
         * IllegalArgumentException; a null sourceType is accepted and passed on to PdfWriter.
         */
        public ScanTask(Activity activity, List<String> files, PrintSettings printSettings, Handler handler,
                int mode, SourceType sourceType) {
            if ((activity == null) || (files == null) || (files.size() == 0) || (printSettings == null)
                    || (handler == null)) {
                throw new IllegalArgumentException("there is invalid argument(s)");
            }
            this.activity = activity;
            this.resolver = activity.getContentResolver();
            // Copies the list so that the activity's scannedFiles is not renamed or cleared under
            // the worker.
            this.files = new ArrayList<String>(files);
            this.totalCount = files.size();
            this.printSettings = printSettings;
            this.handler = handler;
            this.mode = mode;
            this.sourceType = sourceType;
        }

        /**
         * Moves the pages (and the PDF) to their final names under a base name generated from the
         * MIME type. It returns false at the first rename or media insert that fails, which leaves
         * the earlier moves in place and listed in tempFiles for cleanup. Any other MIME type
         * falls through and returns true without touching the files.
         */
        private boolean convertFiles(String mimeType) {
            boolean result = false;

            if (mimeType == null) {
                return false;
            }

            String baseName = MediaUtils.generateFileName(mimeType);
            if (baseName == null) {
                return false;
            }

            // PDF case: the source pages go to the work directory as base_0.wrk, base_1.wrk and so
            // on, and the PDF itself moves to PDF_DIR/base.pdf; only the PDF is added to
            // tempFiles.
            if (mimeType.equals("application/pdf")) {
                for (int i = 0; i < files.size(); i++) {
                    String fileName = AppConstants.WORK_DIR + "/"
                            + String.format("%s_%d", baseName, i) + ".wrk";
                    if (!MediaUtils.renameFile(files.get(i), fileName))
                        return result;
                    files.set(i, fileName);
                }

                String output = AppConstants.PDF_DIR + "/" + String.format("%s.pdf", baseName);
                if (!MediaUtils.renameFile(outputFile, output))
                    return result;
                outputFile = output;
                tempFiles.add(output);
            } else if (mimeType.equals("image/jpeg")) {
                // JPEG case: page index i becomes base_NNN.jpg numbered from 1 with three digits,
                // so i = 2 gives base_003.jpg; any existing media entry for that path is removed
                // first so that the insert below registers the new file.
                for (int i = 0; i < files.size(); i++) {
                    String output = AppConstants.IMAGE_DIR
                            + "/" + String.format("%s_%03d.jpg", baseName, i + 1);
                    MediaUtils.deleteMediaEntry(resolver, output);
                    if (!MediaUtils.renameFile(files.get(i), output))
                        return result;
                    tempFiles.add(output);
                    files.set(i, output);

                    // A failed media-store insert is reported as Uri.EMPTY and counts as a failure
                    // even though the file was already renamed.
                    if (MediaUtils.insertMediaForPath(resolver, output, false) == Uri.EMPTY)
                        return result;
                }
            }

            result = true;
            return result;
        }

        /**
         * Writes every page into a PdfWriter opened with the source type and print settings. It
         * posts message 9 after each page and stops on cancellation or a page error, closing the
         * writer with false in both cases. Only a successful close(true) stores the writer's
         * output path in outputFile.
         */
        private boolean createPdf() {
            PdfWriter writer = new PdfWriter();
            if (!writer.open(files, sourceType, printSettings)) {
                Logger.error("");
                return false;
            }

            for (int i = 0, n = files.size(); i < n; i++) {
                if (cancelled) {
                    writer.close(false);
                    return false;
                }

                if (!writer.addPage(files.get(i))) {
                    Logger.error("");
                    writer.close(false);
                    return false;
                }

                currentIndex = i;
                if (handler != null) {
                    handler.sendEmptyMessage(9);
                }
            }

            boolean result = writer.close(true);
            if (result) {
                outputFile = writer.getOutputPath();
            }

            return result;
        }

        /**
         * Saves a 100-pixel square thumbnail at quality 90 for each JPEG in tempFiles, or one for
         * the PDF. It needs storage to be available and returns false for any other MIME type. A
         * page whose bitmap fails to load or whose save throws is logged and skipped, so the
         * method still returns true; only cancellation between steps makes the JPEG loop return
         * false.
         */
        private boolean createThumbnails(String mimeType) {
            boolean result = false;
            String thumbType = AppConstants.THUMBNAIL_DIR;
            Bitmap thumbnail = null;

            if (!MediaTypeChecker.ensureStorage(activity)) {
                return result;
            }

            if ("image/jpeg".equals(mimeType)) {
                for (int i = 0; i < tempFiles.size(); i++) {
                    try {
                        String thumbnailName = MediaUtils.getThumbnailPath(tempFiles.get(i), false);
                        if (thumbnailName != null) {
                            thumbnail = BitmapUtils.loadSquareBitmap(tempFiles.get(i), 100, 0);
                            if (thumbnail == null) {
                                Logger.error("");
                                continue;
                            }

                            // Checked both before and after the save so that a cancel stops the
                            // loop without posting further progress.
                            if (cancelled) {
                                return result;
                            }
                            BitmapUtils.saveBitmap(thumbType, thumbnail, thumbnailName, 90);

                            if (cancelled) {
                                return result;
                            }
                            currentIndex = i;
                            if (handler != null) {
                                handler.sendEmptyMessage(9);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error(ex.toString());
                    }
                }
            } else if ("application/pdf".equals(mimeType)) {
                // For a PDF the thumbnail name comes from the PDF path at tempFiles[0], while the
                // image is taken from the first work file, files[0]; a missing name or bitmap
                // still counts as success.
                try {
                    String thumbnailName = MediaUtils.getThumbnailPath(tempFiles.get(0),
                            false);
                    if (thumbnailName == null) {
                        return true;
                    }

                    thumbnail = BitmapUtils.loadSquareBitmap(files.get(0), 100, 0);
                    if (thumbnail == null) {
                        Logger.error("");
                        return true;
                    }

                    BitmapUtils.saveBitmap(thumbType, thumbnail, thumbnailName, 90);
                    currentIndex = 0;
                    if (handler != null) {
                        handler.sendEmptyMessage(9);
                    }
                } catch (Exception ex) {
                    Logger.error(ex.toString());
                }
            } else {
                Logger.error("");
                return result;
            }

            result = true;
            return result;
        }

        /**
         * Queues deletion of this task's outputs, then marks the task failed before posting
         * message 7, so the handler's isFailed() check sees the flag.
         */
        private void fail() {
            startCleanup();
            failed = true;
            if (handler != null) {
                handler.sendEmptyMessage(7);
            }
        }

        /**
         * Starts DeleteFileService with the tempFiles paths as params.ORG_PATH; when nothing was
         * created, the service starts with no path extra.
         */
        private void startCleanup() {
            Intent intent;
            if (tempFiles.size() == 0)
            {
                intent = new Intent(activity, DeleteFileService.class);
            }
            else
            {
                intent = new Intent(activity, DeleteFileService.class);
                intent.putExtra("params.ORG_PATH",
                        tempFiles.toArray(new String[0]));
            }
            activity.startService(intent);
        }

        public List<String> getFiles() {
            return this.files;
        }

        public int getTotal() {
            return this.totalCount;
        }

        public int getCurrentIndex() {
            return this.currentIndex;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public String getOutputFile() {
            return this.outputFile;
        }

        public boolean isFailed() {
            return this.failed;
        }

        /**
         * Empties the list after returnCapturedImage has moved or deleted the files, so later
         * readers see no paths.
         */
        public void clearFiles() {
            this.files.clear();
        }

        /**
         * Pipeline order: an optional PDF build, then renaming to final names, then thumbnails,
         * then message 7. tempFiles is cleared after the PDF step so that only files made by the
         * renaming are cleaned up or thumbnailed. Each failing step calls fail(), and an exception
         * is logged.
         */
        @Override
        public void run() {
            String mimeType;

            try {

                if ((mode == 1) && (!createPdf())) {
                    fail();
                    return;
                }

                tempFiles.clear();
                mimeType = (outputFile == null) ? "image/jpeg" : "application/pdf";

                if (!convertFiles(mimeType)) {
                    fail();
                    return;
                }

                if (!createThumbnails(mimeType)) {
                    fail();
                    return;
                }

                if (handler != null) {
                    handler.sendEmptyMessage(7);
                }
            } catch (Exception ex) {
                Logger.error(ex.toString());
            }
        }
    }

    /**
     * Background thread that starts a scan once the service binding is available and reports
     * message 13 if it never becomes available.
     */
    private class ScanStarter extends Thread {
        @Override
        public synchronized void run() {
            // wait up to 10 x 200 ms for the service to be bound
            for (int i = 0; i < 10; i++) {
                if (serviceConnected) {
                    break;
                }

                // With 10 tries of 200 ms, the wait ends after about 2 seconds if
                // onServiceConnected has not set serviceConnected.
                NetUtils.sleepMillis(200);
            }

            if (!serviceConnected || (printerSettings == null)) {
                Logger.error("");
                sendMessage(13);
                return;
            }
            // Passes the pages still allowed under the 100-page ceiling that message 1 also
            // checks, so 37 stored pages give 63. It also passes whether this scan continues an
            // earlier one and the key-mismatch flag taken in onCreate.
            int result = scanService.startScan(printerSettings,
                    printerSettings.getScanSettings(),
                    100 - scannedFiles.size(),
                    (scannedFiles.size() != 0),
                    keyMismatched);
            if (result != 0) {
                Logger.error("");
            }
        }
    }

    private TextView continueButton;

    private TextView doneButton;

    private TextView cancelButton;

    private TextView okButton;

    /**
     * Shows the main wait, confirm and progress dialogs; it stays null if onCreate returns early.
     */
    private DialogManager dialogManager;

    /**
     * Separate manager for the Wi-Fi disconnect dialogs shown by message 1, with its own dismiss
     * listeners.
     */
    private DialogManager wifiDialogManager;

    private PrinterSettings printerSettings;

    /**
     * Intent for the system Wi-Fi settings; when null, message 1 shows a plain wait message
     * instead of the yes/no guide.
     */
    private Intent wifiSettingsIntent;

    /**
     * True when a cancel came from the user or from error codes 104 or 6; message 12 uses it to
     * show the pages again instead of a cancel notice.
     */
    private boolean cancelRequested;

    /**
     * Set when the screen is being left during a scan; startScan then posts message 12 instead of
     * starting another scan.
     */
    private boolean finishRequested;

    /**
     * Tells the OK button whether its press should bring back the page view (message 1) or finish
     * the session.
     */
    private boolean cancelMessageShown;

    @Nullable
    private SourceType sourceType;

    /**
     * Paths reported by the service in arrival order; message 1 previews the last entry, and
     * ScanTask receives a copy of the list.
     */
    private List<String> scannedFiles = new ArrayList<String>();

    private int scannedPageCount;

    private String outputPath;

    /**
     * Last status and error pair handled by onScanStatusChanged; startScan resets them to 1 and 0
     * so that an unchanged replayed pair is ignored.
     */
    private int scanStatus = 1;

    private int scanErrorCode = 0;

    /**
     * Non-null while a scan is being started or is running; releaseScanStarter clears it once the
     * service reports an end status.
     */
    private ScanStarter scanStarter;

    private ScanTask scanTask;

    private AlmManager almManager = null;

    /**
     * Keeps the session from recording more than one ScanError or ScanCancel value per scan
     * attempt; startScan resets it.
     */
    private boolean errorLogged;

    /**
     * Mirrors whether scanReceiver is registered, so registering and unregistering can be repeated
     * safely.
     */
    private boolean receiverRegistered;

    private LocalBroadcastManager broadcastManager;

    private boolean keyMismatched;

    private boolean nfcFlag;

    private boolean handoverEnabled;

    /**
     * Ensures the connected device name is loaded and the printer saved only once per activity
     * instance.
     */
    private boolean printerInfoLoaded;

    /**
     * True while this activity holds ProcessingFlag; a continued scan reuses it, and onPause (when
     * finishing) or onDestroy releases it.
     */
    private boolean processingHeld = false;

    private boolean nfcActive;

    /**
     * True only for a share request on API 18 or later whose intent sets EXTRA_ALLOW_MULTIPLE;
     * returnSelectedFiles then returns every page through ClipData.
     */
    private boolean allowMultiple;

    /**
     * Sets the four footer buttons for one screen state: 0 shows Cancel disabled, 1 Cancel
     * enabled, 2 Continue and Done, 3 only Done, and 4 or 5 only OK. Any other value leaves the
     * buttons as they are.
     */
    private void setButtonState(int state) {
        switch (state) {
            case 0:
                continueButton.setVisibility(View.GONE);
                continueButton.setEnabled(false);
                doneButton.setVisibility(View.GONE);
                doneButton.setEnabled(false);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(false);
                okButton.setVisibility(View.GONE);
                okButton.setEnabled(false);
                break;
            case 1:
                continueButton.setVisibility(View.GONE);
                continueButton.setEnabled(false);
                doneButton.setVisibility(View.GONE);
                doneButton.setEnabled(false);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(true);
                okButton.setVisibility(View.GONE);
                okButton.setEnabled(false);
                break;
            case 2:
                continueButton.setVisibility(View.VISIBLE);
                continueButton.setEnabled(true);
                doneButton.setVisibility(View.VISIBLE);
                doneButton.setEnabled(true);
                cancelButton.setVisibility(View.GONE);
                cancelButton.setEnabled(false);
                okButton.setVisibility(View.GONE);
                okButton.setEnabled(false);
                break;
            case 3:
                continueButton.setVisibility(View.GONE);
                continueButton.setEnabled(false);
                doneButton.setVisibility(View.VISIBLE);
                doneButton.setEnabled(true);
                cancelButton.setVisibility(View.GONE);
                cancelButton.setEnabled(false);
                okButton.setVisibility(View.GONE);
                okButton.setEnabled(false);
                break;
            case 4:
            case 5:
                continueButton.setVisibility(View.GONE);
                continueButton.setEnabled(false);
                doneButton.setVisibility(View.GONE);
                doneButton.setEnabled(false);
                cancelButton.setVisibility(View.GONE);
                cancelButton.setEnabled(false);
                okButton.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);
                break;
        }
    }

    /**
     * Decodes the page at a square size that fits the screen and shows it in the preview view,
     * using the system delete icon when decoding fails. Null or empty paths are ignored.
     */
    private void showPreview(String path) {
        if ((path == null) || path.equals("")) {
            return;
        }


        Bitmap bitmap = null;

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        FrameLayout msg_area = (FrameLayout) findViewById(R.id.Msg_Area);
        // The size is the smaller of the display width minus the message area's height and the
        // display height; for example, a 1080 by 1920 display with a 200-pixel message area gives
        // 880.
        int displayWidth = disp.getWidth() - msg_area.getHeight();
        int displayHeight = disp.getHeight();
        int size = displayWidth <= displayHeight ? displayWidth : displayHeight;

        try {
            bitmap = BitmapUtils.loadSquareBitmapWithConfig(path, size, 0, Bitmap.Config.RGB_565);
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_delete);
        }

        if (bitmap != null) {
            ImageView preview = (ImageView) findViewById(R.id.imagePreview);
            preview.setVisibility(View.VISIBLE);
            preview.setImageBitmap(bitmap);
        }
    }

    /**
     * Handles one page reported by the service or replayed by onResume. Duplicate paths are
     * dropped, which keeps replays from adding pages twice. A null scan result from the service
     * throws IllegalStateException. The page count argument is not used here.
     */
    private void onPageScanned(String fileName, int pageCount, boolean lastPage) {
        if (scannedFiles.contains(fileName)) {
            return;
        }

        scannedFiles.add(fileName);
        sourceType = this.scanService.getResult();
        if (sourceType == null) {
            throw new IllegalStateException();
        }

        // A double-sided feeder scan with scan format 0 is stopped: the scan is cancelled, the
        // starter released, every page collected so far deleted and message 14 posted.
        if ((sourceType == SourceType.BOTH_ADF)
                && ((printerSettings.getScanFormat() == 0))) {
            scanService.cancel();
            releaseScanStarter();

            // Deletion errors are ignored so that every path is still removed from the list.
            while (scannedFiles.size() > 0) {
                try {
                    MediaUtils.deleteFile(scannedFiles.remove(0));
                } catch (Exception e) {
                }
            }

            sendMessage(14);
        } else if ((sourceType == SourceType.BOOK) || lastPage) {
            // no progress message for book scans or the last page
        } else {
            sendMessage(6);
        }
    }

    /**
     * Updates the status text, the optional preview and the spinner, then sets the buttons to
     * state 1. Message 1 relies on that order by setting state 2 or 3 after this call. The count
     * message is not shown by this method.
     */
    private void showScanningMessage(String scanMessage, String countMessage, String imagePath,
            boolean showProgress) {
        TextView tv = (TextView) findViewById(R.id.scanning_msg);
        tv.setText(scanMessage);

        if (imagePath != null) {
            showPreview(imagePath);
        }

        ProgressBar pb = (ProgressBar) findViewById(R.id.img_onload);
        if (showProgress) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }

        setButtonState(1);
    }

    /**
     * Records the color and scan-type settings used for this scan, and the book setting for book
     * scans, through AlmManager, then writes them out with flush.
     */
    private void recordScanSettings(SourceType sourceType) {
        almManager.setIntValue(AlmManager.getBoolName(printerSettings.getScanColor()), 1);
        almManager.setIntValue(AlmManager.getFlagName(printerSettings.getScanType()), 1);
        if (sourceType == SourceType.BOOK) {
            almManager.setIntValue(AlmManager.getRegionName(printerSettings.getScanBook()), 1);
        }
        almManager.flush();
    }

    /**
     * Begins a scan unless the screen is finishing (message 12) or a starter already runs, in
     * which case only a warning is logged. A fresh scan (continueScan false) clears the earlier
     * pages, while Continue keeps them and appends. The app-wide ProcessingFlag is taken once;
     * when it is busy, message 10 is shown and no starter is created.
     */
    private void startScan(boolean continueScan) {
        errorLogged = false;
        if (finishRequested) {
            sendMessage(12);
        } else if (scanStarter != null) {
            Logger.warn("Now Scanning");
        } else {
            scanStatus = 1;
            scanErrorCode = 0;
            cancelRequested = false;

            if (!continueScan) {
                resetScanState();
            }

            if (!processingHeld) {
                if (!ProcessingFlag.tryBegin()) {
                    sendMessage(10);
                    return;
                }

                processingHeld = true;
            }

            scanStarter = new ScanStarter();
            scanStarter.start();
            sendMessage(6);
        }
    }

    /**
     * Ends the broadcast flow for the current scan and allows startScan to create a new starter;
     * Continue registers the receiver again.
     */
    private void releaseScanStarter() {
        unregisterScanReceiver();
        scanStarter = null;
    }

    /**
     * Posts to the handler's queue, so the message is handled later on the main thread even when
     * called from ScanStarter or a broadcast.
     */
    private void sendMessage(int messageId) {
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(messageId);
        }
    }

    /**
     * Applies a new status and error pair from the service, ignoring a pair equal to the last one
     * so that replays from onResume act only once. Status 3 records settings and posts message 2
     * to finish. Status 5 posts message 12. Status 7 is an error unless the code is 104 or 6,
     * which are treated as a cancel. Each of these three statuses releases the starter; other
     * statuses only update the fields.
     */
    private void onScanStatusChanged(int status, int errorCode) {
        if ((status == scanStatus) && (errorCode == scanErrorCode)) {
            return;
        }

        Logger.debug("status = " + status + ", errorCode = " + errorCode);
        scanStatus = status;
        scanErrorCode = errorCode;
        switch (scanStatus) {
            case 3:
                recordScanSettings(sourceType);
                sendFinishMessage();
                releaseScanStarter();
                break;
            case 5:
                sendMessage(12);
                releaseScanStarter();
                break;
            case 7:
                if ((scanErrorCode != 104)
                        && (scanErrorCode != 6)) {
                    sendMessage(5);
                } else {
                    cancelRequested = true;
                    sendMessage(12);
                }

                releaseScanStarter();
                break;
        }
    }

    /**
     * Shows a page count only when running and total are both positive, and converts running to
     * 1-based; running 2 of total 5 displays 3 of 5, while index 0 or -1 gives the bare processing
     * text.
     */
    private String buildProcessingText(int running, int total) {
        String message = getString(R.string.n24_3_msg_processing);
        if ((running > 0) && (total > 0)) {
            message += "\n" + String.format(getString(R.string.n7_21_print_page_total), running + 1, total);
        }

        return message;
    }

    /**
     * Answers a content request from the caller. With scan format 0 it returns every scanned file
     * that still exists, otherwise only the output PDF. An empty list is an ERROR. Without
     * allowMultiple, only the first URI is sent, the other pages are deleted and
     * WARNING_RETURN_ONLY_ONE_FILE is returned.
     */
    private ScanResult returnSelectedFiles() {
        List<Uri> uriList = new ArrayList<Uri>();
        if (printerSettings.getScanFormat() == 0) {
            for (String path : scanTask.getFiles()) {
                File file = new File(path);
                if (file.exists()) {
                    uriList.add(Uri.fromFile(file));
                }
            }
        } else {
            if (outputPath != null) {
                File file = new File(outputPath);
                if (file.exists()) {
                    uriList.add(Uri.fromFile(file));
                }
            }
        }

        if (uriList.size() == 0) {
            return ScanResult.ERROR;
        }

        ScanResult result = ScanResult.OK;
        Intent intent = new Intent();

        if (allowMultiple) {
            // get multiple data support. use ClipData class for api>=18.
            String[] mimeTypes = {"text/uri-list"};
            ClipData.Item item = new ClipData.Item(uriList.get(0));
            ClipData clip = new ClipData("uri", mimeTypes, item);

            for (int i = 1; i < uriList.size(); i++) {
                clip.addItem(new ClipData.Item(uriList.get(i)));
            }

            intent.setClipData(clip);
        } else {
            intent.setData(uriList.get(0));
            List<String> files = scanTask.getFiles();

            if (files.size() > 1) {
                for (int i = 1; i < files.size(); i++) {
                    try {
                        MediaUtils.deleteFile(files.get(i));
                    } catch (Exception ex) {
                        Logger.error(Log.getStackTraceString(ex));
                    }
                }

                result = ScanResult.WARNING_RETURN_ONLY_ONE_FILE;
            }
        }

        setResult(RESULT_OK, intent);
        return result;
    }

    /**
     * Answers an image-capture request using the first scanned page. If the caller supplied
     * EXTRA_OUTPUT, the page is moved to that path, which must end in .jpg, .jpeg or .jpe and lie
     * outside this app's data directory. Otherwise a 100-pixel thumbnail goes back in the "data"
     * extra and the file is deleted. Any exception or OutOfMemoryError gives ERROR.
     */
    private ScanResult returnCapturedImage() {
        ScanResult result = ScanResult.OK;
        List<String> files = scanTask.getFiles();
        String savePath = files.get(0);
        Intent intent = getIntent();
        Intent resultIntent = null;

        try {
            if (intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
                Uri output = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output == null) {
                    return ScanResult.ERROR;
                }

                String outputName = output.getPath();
                if (outputName == null) {
                    return ScanResult.ERROR;
                }

                if (!outputName.endsWith(".jpg") &&
                        !outputName.endsWith(".jpeg") &&
                        !outputName.endsWith(".jpe")) {
                    return ScanResult.ERROR;
                }

                // Canonicalizing resolves ".." and symbolic links before the data-directory check,
                // so the check tests where the file will really end up.
                File target = new File(outputName).getCanonicalFile();
                if (isInsideAppDataDir(target)) {
                    return ScanResult.ERROR;
                }

                if (!MediaUtils.renameFile(savePath, target.getPath())) {
                    return ScanResult.ERROR;
                }
            } else {
                Bitmap bitmap = BitmapUtils.loadSquareBitmap(savePath, 100, 0);
                resultIntent = new Intent();
                resultIntent.putExtra("data", bitmap);
                MediaUtils.deleteFile(savePath);
            }

            // Only one image can be returned for a capture request, so pages 2 and later are
            // deleted and the caller is told by the warning dialog.
            if (files.size() > 1) {
                for (int i = 1; i < files.size(); i++) {
                    MediaUtils.deleteFile(files.get(i));
                }

                result = ScanResult.WARNING_RETURN_ONLY_ONE_FILE;
            }
        } catch (Exception ex) {
            Logger.error(Log.getStackTraceString(ex));
            return ScanResult.ERROR;
        } catch (OutOfMemoryError er) {
            Logger.error(Log.getStackTraceString(er));
            System.gc();
            return ScanResult.ERROR;
        }

        scanTask.clearFiles();
        setResult(RESULT_OK, resultIntent);
        return result;
    }

    /**
     * Compares canonical paths and requires a separator after the base. With base /d/app, the
     * paths /d/app and /d/app/x.jpg match, but /d/appx/x.jpg does not.
     */
    private boolean isInsideAppDataDir(File target) throws java.io.IOException {
        String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Called from onPause to handle leaving the screen when the Wi-Fi controller reports that a
     * restore is needed. It records a cancel once and marks the session as cancelled and
     * finishing. During a scan it cancels the service and returns false so the activity stays
     * until the service reports back. With no scan running it may start the NFC handover print and
     * returns true so that onPause finishes the activity.
     */
    private boolean handleScanInterrupt() {
        try {
            WifiController wifiController = createRestorer();
            if (isFinishing() || !wifiController.needsRestore()) {
                return false;
            }

            ViewUtils.showToast(this, getString(R.string.n63_2_scanning_interrupt));
            if (!errorLogged) {
                almManager.setIntValue("ScanCancel", 1).flush();
                errorLogged = true;
            }

            cancelRequested = true;
            finishRequested = true;
            if (scanStarter != null) {
                if (serviceConnected) {
                    scanService.cancel();
                }

                return false;
            } else {
                if (handoverEnabled) {
                    PrintFlowHelper helper = new PrintFlowHelper(this);
                    PrintFlowHelper.PrintCallback callback = new PrintFlowHelper.PrintCallback() {
                        @Override
                        public void onStart() {
                            Logger.debug("==================" + getLocalClassName()
                                    + " mHandoverOff.start ");
                        }

                        @Override
                        public void onFinish(boolean result) {
                            // Leaves ProcessingGate once the handover print flow reports its
                            // finish.
                            ProcessingGate.leave();
                        }
                    };
                    helper.startPrint(new Handler(), printerSettings, true,
                            nfcActive, true, false, callback);
                }

                return true;
            }
        } catch (Exception e) {
            Logger.error("");
        }

        return false;
    }

    /**
     * Set and cleared only by serviceConnection; scanService must be used only while it is true.
     */
    private boolean serviceConnected;

    private ScanService scanService;

    /**
     * Shows where the pages were saved and prepares a ViewerActivity intent. For a PDF, the PDF is
     * the original and the work files are the thumbnail sources; for JPEGs, the images themselves
     * are passed. Confirming the dialog (result 3) opens the viewer and finishes this screen.
     * Nothing is shown when no pages were scanned.
     */
    private void showSavedResult() {
        resultIntent = null;

        if (scannedFiles.size() != 0) {
            String message = getString(R.string.n24_18_msg_scan_saved);
            resultIntent = new Intent(this, ViewerActivity.class);
            resultIntent.putExtra("params.FLG_FUNCTION", 1);
            resultIntent.putExtra("params.INFO_SHOW_INFO", "");
            resultIntent.putExtra("params.FLAG_SHOW_PRINT", false);
            resultIntent.putExtra("params.FLAG_SHARE_DEL", true);
            resultIntent.putExtra("params.CLEAN_FILE", false);
            resultIntent.putExtra("params.FLG_CIPHER_PWD", (String) null);

            if (outputPath != null) {
                message += "\n(" + AppConstants.PDF_DIR + ")";
                resultIntent.putExtra("params.ORG_PATH",
                        new String[]{outputPath});
                resultIntent.putExtra("params.THUMB_PATH",
                        scanTask.getFiles().toArray(new String[0]));
            } else {
                message += "\n(" + AppConstants.IMAGE_DIR + ")";
                resultIntent.putExtra("params.ORG_PATH",
                        scanTask.getFiles().toArray(new String[0]));
            }
            resultIntent = addAppExtras(resultIntent);

            dialogManager.setConfirmDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialogManager.getResult() == 3) {
                        IJScanningActivity.this.setResult(RESULT_OK, new Intent());
                        startActivity(resultIntent);
                        finish();
                    }
                }
            });
            dialogManager.showOkDialog(null, message);
        }
    }

    /** Handles the screen messages posted through sendMessage(). */
    private class ScanHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            cancelMessageShown = false;
            switch (msg.what) {
                // Message 1 returns the screen to the page view. When the last status was 7 with
                // error 6, it first shows a Wi-Fi message chosen by whether the device is still on
                // the printer's connection and whether a Wi-Fi settings intent exists. With no
                // pages, it stops there or shows the cancel notice; otherwise it previews the last
                // page and offers Continue and Done below 100 pages, or only Done at 100.
                case 1:
                    int count = scannedFiles.size();
                    if ((scanStatus == 7)
                            && (scanErrorCode == 6)) {
                        String printerName = printerSettings.getConnectedApparatusName();
                        if ((printerName == null)
                                || isConnectedTo(printerName, printerSettings.getConnectionType())) {
                            wifiDialogManager.showWaitMessage(getString(R.string.n24_13_msg_cant_comm_scan));
                        } else {
                            if (wifiSettingsIntent != null) {
                                wifiDialogManager.showYesNoDialog(null,
                                        getString(R.string.n17_21_error_disconnect_wifi_history_scanner_guide)
                                        + "\n" + printerName);
                            } else {
                                wifiDialogManager.showWaitMessage(getString(R.string.n17_19_error_disconnect_wifi_history_scanner)
                                        + "\n" + printerName);
                            }
                        }

                        if (count == 0) {
                            break;
                        }
                    } else if (count == 0) {
                        String message = getString(R.string.n24_9_msg_scan_cancel);
                        cancelMessageShown = true;
                        dialogManager.showWaitMessage(message);
                        break;
                    }

                    scannedPageCount = count;
                    String countMessage = String.format(getString(R.string.n24_2_scan_page), scannedPageCount);
                    if (scannedPageCount < 100) {
                        showScanningMessage(getString(R.string.n25_2_msg_more_scan),
                                countMessage, scannedFiles.get(scannedPageCount - 1), false);
                        setButtonState(2);
                    } else {
                        showScanningMessage(
                                String.format(getString(R.string.n25_5_msg_cant_scan_more),
                                        100),
                                countMessage, scannedFiles.get(scannedPageCount - 1), false);
                        setButtonState(3);
                    }

                    break;
                // Message 2 finishes the session. With no pages the activity just closes;
                // otherwise a progress dialog is shown and a ScanTask processes a copy of the
                // pages, and dismissing the wait dialog finishes the activity.
                case 2:
                    if (scannedFiles.size() == 0) {
                        finish();
                    } else {
                        dialogManager.setWaitDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });

                        dialogManager.showIndeterminateProgress(buildProcessingText(-1, -1));
                        scanTask = new ScanTask(IJScanningActivity.this, scannedFiles,
                                printerSettings.getScanSettings(), messageHandler,
                                printerSettings.getScanFormat(), sourceType);
                        scanTask.start();
                    }
                    break;
                case 3:
                    dialogManager.showSpinner(getString(R.string.n30_1_canceling));
                    break;
                // Message 5 records one error and shows a message chosen by the service error code
                // when the status is 7, with a generic scan-failed text for other codes and
                // statuses.
                case 5: {
                    if (!errorLogged) {
                        almManager.setIntValue("ScanError", 1).flush();
                        errorLogged = true;
                    }
                    String message;
                    if (scanStatus == 7) {
                        switch (scanErrorCode) {
                            case 7:
                                message = getString(R.string.n17_4_msg_chk_printer);
                                break;
                            case 1:
                                message = getString(R.string.n24_11_msg_busy_chk);
                                break;
                            case 105:
                                message = getString(R.string.n28_6_msg_err_storage_access);
                                break;
                            case 101:
                                message = String.format(getString(R.string.n25_6_msg_cant_scan_more_chk),
                                        100);
                                break;
                            case 102:
                                message = getString(R.string.n24_12_msg_err_chk_printer);
                                break;
                            default:
                                message = getString(R.string.n24_5_msg_scan_failed);
                                break;
                        }
                    } else {
                        message = getString(R.string.n24_5_msg_scan_failed);
                    }

                    dialogManager.showWaitMessage(message);
                }
                break;
                // Message 6 shows the scanning state; the count is the stored pages plus one, the
                // page now being read, so 2 stored pages display page 3.
                case 6: {
                    scannedPageCount = scannedFiles.size();
                    showScanningMessage(getString(R.string.n24_1_scanning),
                            String.format(getString(R.string.n24_2_scan_page), scannedPageCount + 1),
                            null, true);
                    break;
                }
                // Message 7 arrives from ScanTask. A cancelled failure closes the screen and any
                // other failure shows an app error. On success the output path is saved, and a
                // share request returns files according to the intent action while a normal
                // session shows the saved location.
                case 7: {
                    if (scanTask.isFailed()) {
                        if (scanTask.isCancelled()) {
                            finish();
                        } else {
                            Logger.error("");
                            dialogManager.showWaitMessage(getString(R.string.n17_11_msg_app_error));
                        }
                        return;
                    }

                    outputPath = scanTask.getOutputFile();
                    dialogManager.reset();
                    if (isShareFlag()) {
                        ScanResult result;
                        String action = getIntent().getAction();
                        // Only GET_CONTENT, PICK and IMAGE_CAPTURE are answered; any other share
                        // action is shown as an app error.
                        if (action.equals(Intent.ACTION_GET_CONTENT)
                                || action.equals(Intent.ACTION_PICK)) {
                            result = returnSelectedFiles();
                        } else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                            result = returnCapturedImage();
                        } else {
                            Logger.error("");
                            showDialog(IDD_ERROR_APP);
                            return;
                        }

                        if (result == ScanResult.OK) {
                            finish();
                        } else if (result == ScanResult.WARNING_RETURN_ONLY_ONE_FILE) {
                            showDialog(IDD_ONLY_ONE_FILE);
                        } else {
                            showDialog(IDD_ERROR_APP);
                        }

                        return;
                    }

                    showSavedResult();
                    break;
                }
                // Message 9 refreshes the progress text from the task's current index and total.
                case 9: {
                    dialogManager.showIndeterminateProgress(buildProcessingText(scanTask.getCurrentIndex(),
                            scanTask.getTotal()));
                    break;
                }
                // Message 10 is posted when ProcessingFlag is already taken; it shows the in-use
                // message and records one error.
                case 10: {
                    String message = getString(R.string.n17_10_msg_used);
                    dialogManager.showWaitMessage(message);
                    if (!errorLogged) {
                        almManager.setIntValue("ScanError", 1).flush();
                        errorLogged = true;
                    }

                    break;
                }
                case 11: {
                    String message = getString(R.string.n13_3_msg_cant_set_printer);
                    dialogManager.showWaitMessage(message);
                    break;
                }
                // Message 12 handles a cancel. For a known non-book source it asks the user to
                // check the device. A user cancel that is not part of leaving the screen resets
                // the dialogs and re-posts message 1 so the scanned pages stay on view; other
                // cases show the cancel notice. It records the cancel as ScanError when the error
                // code is 6, otherwise as ScanCancel.
                case 12: {
                    if (serviceConnected) {
                        sourceType = scanService.getResult();
                    }

                    if ((sourceType != null) && (sourceType != SourceType.BOOK)) {
                        String message = getString(R.string.n24_10_msg_scan_cancel_chk);
                        dialogManager.showWaitMessage(message);
                    } else {
                        if (cancelRequested && !finishRequested) {
                            dialogManager.reset();
                            sendEmptyMessage(1);
                        } else {
                            String message = getString(R.string.n24_9_msg_scan_cancel);
                            cancelMessageShown = true;
                            dialogManager.showWaitMessage(message);
                        }
                    }

                    if (!errorLogged) {
                        almManager.setIntValue((scanErrorCode == 6)
                                ? "ScanError" : "ScanCancel", 1).flush();
                    }
                    errorLogged = true;
                    break;
                }
                case 13: {
                    dialogManager.showWaitMessage(getString(R.string.n17_11_msg_app_error));
                    break;
                }
                // Message 14 follows the double-sided feeder rejection in onPageScanned, after its
                // pages have been deleted.
                case 14: {
                    if (!errorLogged) {
                        almManager.setIntValue("ScanError", 1).flush();
                        errorLogged = true;
                    }

                    String message = getString(R.string.n24_17_cant_adf_scan);
                    dialogManager.showWaitMessage(message);
                    break;
                }
                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }

    /**
     * Created while the activity is constructed, so the handler uses the main thread's looper.
     */
    private Handler messageHandler = new ScanHandler();

    /**
     * Binding starts the first scan right away with a fresh page list; after a disconnect,
     * scanService is no longer used because the flag guards every call.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceConnected = true;
            ScanService.ScanBinder binder = (ScanService.ScanBinder) service;
            scanService = binder.getService();
            startScan(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceConnected = false;
        }
    };

    /**
     * Routes the service's status, page and IP-resolved broadcasts to their handlers, ignoring any
     * broadcast that arrives after unregisterScanReceiver has cleared the flag.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!receiverRegistered) {
                return;
            }

            switch (intent.getAction()) {
                case "action.scan_service.notify_status":
                    int status = intent.getIntExtra("extra.status", 0);
                    int errorCode = intent.getIntExtra("extra.error", 0);
                    onScanStatusChanged(status, errorCode);
                    break;
                case "action.scan_service.notify_pages":
                    String fileName = intent.getStringExtra("extra.file_path");
                    // Missing extras default to 0 and false, so a page broadcast without the
                    // last-page flag is treated as a middle page.
                    int pageCount = intent.getIntExtra("extra.num_scanned_pages", 0);
                    boolean lastPage = intent.getBooleanExtra("extra.is_last_page", false);
                    onPageScanned(fileName, pageCount, lastPage);
                    break;
                case "action.scan_service.notify_ip_resolved":
                    onIpResolved();
                    break;
            }
        }
    };

    /**
     * Clears everything from an earlier scan so that Continue is the only way to add pages to a
     * session.
     */
    private void resetScanState() {
        scannedFiles.clear();
        outputPath = null;
        scannedPageCount = 0;
    }

    /**
     * Runs on the first IP-resolved notice, from a broadcast or an onResume replay: it loads the
     * connected device name and saves the printer with the NFC flag.
     */
    private void onIpResolved() {
        if (printerInfoLoaded) {
            return;
        }

        printerInfoLoaded = true;
        printerSettings.loadConnectedApparatusName(this);
        new PrinterStore(this).savePrinter(printerSettings, nfcFlag);
    }

    /**
     * Registers the three service actions with the local broadcast manager; repeated calls do
     * nothing while registered.
     */
    private void registerScanReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.scan_service.notify_status");
            filter.addAction("action.scan_service.notify_pages");
            filter.addAction("action.scan_service.notify_ip_resolved");
            broadcastManager.registerReceiver(scanReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterScanReceiver() {
        if (receiverRegistered) {
            broadcastManager.unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Dialog ids for the legacy showDialog API, handled in onCreateDialog.
     */
    private static final int IDD_ERROR_STORAGE_ACCESS = 0;

    private static final int IDD_ERROR_APP = 1;

    private static final int IDD_ONLY_ONE_FILE = 2;

    /**
     * Viewer intent built by showSavedResult and started from its confirm listener.
     */
    private Intent resultIntent = null;

    /**
     * Posts message 2, used for the Done and OK buttons, dialog dismissals and status 3.
     */
    void sendFinishMessage() {
        sendMessage(2);
    }

    /**
     * The Back key is consumed for both key down and key up, so the session can be left only
     * through the screen's own buttons and dialogs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }

        return (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Dialogs are rebuilt after a configuration change; the null checks cover an onCreate that
     * returned before creating the managers.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dialogManager != null) {
            dialogManager.restoreDialogs();
        }
        if (wifiDialogManager != null) {
            wifiDialogManager.restoreDialogs();
        }
    }

    /**
     * Sets up the screen, checks storage and picks a printer that supports category 3, then starts
     * and binds ScanService; the binding callback starts the first scan. requestWindowFeature must
     * come before content is set, so it precedes super.onCreate and setContentView. The result
     * defaults to RESULT_CANCELED until a share path sets a result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ij_scanning);
        setupTitleBar(getString(R.string.n2_9_scan), false, false, false, false);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        almManager = AlmManager.getInstance();
        nfcFlag = isNfcFlag();
        nfcActive = isActiveNfc();
        handoverEnabled = isNfcFlag();
        keyMismatched = isKeyMismatch();
        // EXTRA_ALLOW_MULTIPLE and ClipData results are used only on API 18 (JELLY_BEAN_MR2) or
        // later.
        allowMultiple = isShareFlag() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                && getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        continueButton = (TextView) findViewById(R.id.scan_continue);
        doneButton = (TextView) findViewById(R.id.scan_done);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        okButton = (TextView) findViewById(R.id.btn_ok);
        // The buttons start with only a disabled Cancel visible, so nothing can be pressed before
        // the first scan status arrives.
        setButtonState(0);

        // These early returns leave the dialog managers null, which is why onPause, onResume and
        // onConfigurationChanged check them.
        if (!MediaTypeChecker.ensureStorage(this)) {
            Logger.error("");
            showDialog(IDD_ERROR_STORAGE_ACCESS);
            return;
        }

        printerSettings = new PrinterStore(this).selectPrinter(nfcFlag);
        if ((printerSettings == null) || !printerSettings.supportsCategory(3)) {
            Logger.error("");
            showDialog(IDD_ERROR_APP);
            return;
        }

        almManager.setIntValue("ScanTimes", 1);
        almManager.flush();

        // Starting the service as well as binding lets it outlive the binding; onDestroy stops and
        // unbinds it.
        Intent intent = new Intent(this, ScanService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous scan's end status unregistered the receiver, so it is registered
                // again before the next scan.
                registerScanReceiver();
                startScan(true);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFinishMessage();
            }
        });
        // Disables Cancel right away, shows the cancelling spinner and marks a user cancel before
        // asking the service to stop, so that message 12 can later return to the page view.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setEnabled(false);
                sendMessage(3);
                cancelRequested = true;
                if (serviceConnected) {
                    scanService.cancel();
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelMessageShown) {
                    sendMessage(1);
                    cancelMessageShown = false;
                } else {
                    sendFinishMessage();
                }
            }
        });

        dialogManager = new DialogManager(this);
        dialogManager.setWaitDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogManager.getResult() == 3) {
                    sendFinishMessage();
                }
            }
        });
        // Closing the processing progress with result 8 cancels a ScanTask that has not yet
        // terminated.
        dialogManager.setProgressDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if ((dialogManager.getResult() == 8) && (scanTask != null)) {
                    if (Thread.State.TERMINATED != scanTask.getState()) {
                        sendMessage(3);
                        scanTask.cancel();
                    }
                }
            }
        });

        wifiDialogManager = new DialogManager(this);
        // The Wi-Fi notices end the session only when no pages exist; otherwise the page view from
        // message 1 stays.
        wifiDialogManager.setWaitDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (scannedFiles.size() == 0) {
                    sendFinishMessage();
                }
            }
        });

        wifiSettingsIntent = DeviceSettingsHelper.getWifiSettingsIntent(this);
        // Result 3 opens the Wi-Fi settings and result 8 just dismisses; either way the session
        // ends only when there are no pages.
        wifiDialogManager.setConfirmDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (wifiDialogManager.getResult() == 3) {
                    startActivity(wifiSettingsIntent);
                    if (scannedFiles.size() == 0) {
                        sendFinishMessage();
                    }
                } else if (wifiDialogManager.getResult() == 8) {
                    if (scannedFiles.size() == 0) {
                        sendFinishMessage();
                    }
                }
            }
        });
        setResult(RESULT_CANCELED);
    }

    /**
     * Builds the storage error, app error and single-file notice dialogs; closing any of them
     * finishes the activity, and the app error first sets RESULT_OK with no data.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = super.onCreateDialog(id);
        switch (id) {
            case IDD_ERROR_STORAGE_ACCESS:
                dlg = new AlertDialogBuilder(this).setTitle(R.string.n28_2_err_storage)
                        .setMessage(R.string.n28_6_msg_err_storage_access)
                        .setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
                break;
            case IDD_ERROR_APP:
                dlg = DialogFactory.createOkDialog(this, getString(R.string.n17_9_app_error),
                        getString(R.string.n17_11_msg_app_error));
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(RESULT_OK, null);
                        finish();
                    }
                });
                break;

            case IDD_ONLY_ONE_FILE:
                dlg = DialogFactory.createMessageDialog(this, getString(R.string.n111_1_ext_scan_only_one_file));
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                break;
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Stops and unbinds the service, cancels any running ScanTask and releases ProcessingFlag if
     * onPause has not already done so.
     */
    @Override
    protected void onDestroy() {
        if (serviceConnected) {
            scanService.stopSelf();
            unbindService(serviceConnection);
        }
        if (scanTask != null) {
            scanTask.cancel();
        }
        if (processingHeld) {
            ProcessingFlag.end();
            processingHeld = false;
        }
        super.onDestroy();
    }

    /**
     * The receiver is removed while paused, and onResume replays the service state. Dialogs are
     * suspended so they can be restored later. If handleScanInterrupt asks to leave, the activity
     * finishes, and the processing flag is released as soon as the activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterScanReceiver();
        if (dialogManager != null) {
            dialogManager.suspend();
        }
        if (wifiDialogManager != null) {
            wifiDialogManager.suspend();
        }
        if (handleScanInterrupt()) {
            finish();
        }
        if (isFinishing() && processingHeld) {
            ProcessingFlag.end();
            processingHeld = false;
        }
    }

    /**
     * Re-registers the receiver and catches up with the service: every stored page is replayed in
     * order (duplicates drop out in onPageScanned), then the current status and IP state. Only the
     * final page counts as last, and only when the status is 3; with 3 files complete, only index
     * 2 is flagged.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerScanReceiver();
        if (serviceConnected) {
            List<String> files = scanService.getScannedFiles();
            boolean complete = (scanService.getStatus() == 3);
            for (int i = 0; i < files.size(); i++) {
                boolean lastPage = complete && (i == (files.size() - 1));
                onPageScanned(files.get(i), i + 1, lastPage);
            }

            onScanStatusChanged(scanService.getStatus(), scanService.getError());
            if (scanService.isIpResolved()) {
                onIpResolved();
            }
        }

        if (dialogManager != null) {
            dialogManager.resume();
        }
        if (wifiDialogManager != null) {
            wifiDialogManager.resume();
        }
    }
}

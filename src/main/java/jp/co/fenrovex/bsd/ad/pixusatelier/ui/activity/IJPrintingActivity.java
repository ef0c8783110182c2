/*
 * Runs one print session for the images passed in the launching intent, from checking the input to
 * returning a result to the caller. onCreate checks that each image can be opened, builds the URI
 * lists and flags, then starts and binds PrintService. Once the service is bound, beginPrint
 * enters ProcessingFlag, expands the list by copies and a duplex blank page, and hands it to
 * PrintService on a PrintThread. Progress comes back through local broadcasts and a two-second
 * poll, and updateStatus turns each status code into text, progress, a thumbnail and, for terminal
 * codes, a dialog or finish. onPause ends the session: it may hand the Wi-Fi connection back,
 * releases the service and the flag, deletes temporary images and may copy settings back to the
 * stored printer.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingFlag;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingGate;
import jp.co.fenrovex.bsd.ad.pixusatelier.network.print.PrintService;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.PrintFlowHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ProgressIndicator;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.BitmapUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.RegionThumbnailTask;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaTypeChecker;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

public class IJPrintingActivity extends NfcBaseActivity2 {

    /**
     * Taken from the binder in onServiceConnected and null until then, so the cancel button,
     * PrintThread and onResume only reach it after binding.
     */
    private PrintService printService;
    /**
     * Set by the connection callbacks. It guards the service calls in onResume and in the poll
     * timer, and decides whether releaseResources stops and unbinds the service.
     */
    private boolean isServiceBound;
    /**
     * Makes startPrintJob run once, even though both the ip-resolved broadcast and onResume can
     * trigger it.
     */
    private boolean printStarted;

    // ============================================================
    // Deletes temporary image files created during adjustment
    // ============================================================

    private void deleteTempFiles() {
        // Removes the files created for this session: first the shifted copies made by
        // applyImageAdjustment, then the output file of each ImageData when it exists and resolves
        // to a path. A failed delete is logged and the loop goes on, so one bad file does not stop
        // the rest from being deleted.
        if (adjustedImageList != null) {
            for (ImageData saved : adjustedImageList) {
                try {
                    MediaUtils.deleteFile(saved.getSourceUri().getPath());
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
            // Clearing the list makes a second call skip these files instead of trying to delete
            // them again.
            adjustedImageList = null;
        }
        if (imageDataList == null) return;
        for (ImageData output : imageDataList) {
            // Only output URIs that exist and map to a file path are deleted; a URI that yields no
            // path is left in place.
            if (MediaUtils.fileExists(getContentResolver(), output.getOutputUri())) {
                String path = MediaUtils.getPathFromUri(getContentResolver(), output.getOutputUri());
                if (path != null) {
                    try {
                        MediaUtils.deleteFile(path);
                    } catch (Exception e) {
                        Logger.error(e.toString());
                    }
                }
            }
        }
    }

    // ============================================================
    // Saves the printer info once its IP address is resolved
    // ============================================================

    private void startPrintJob() {
        // Starts nothing itself. After PrintService reports its IP address resolved, it records
        // the connected apparatus name on the printer and saves the printer entry, once per
        // activity.
        if (printStarted) return;
        printStarted = true;
        printer.loadConnectedApparatusName(IJPrintingActivity.this);
        // A fresh PrinterStore is used here rather than printerManager, with the same printerId
        // flag that onCreateDialog passes to savePrinter.
        PrinterStore basePrinter = new PrinterStore(IJPrintingActivity.this);
        basePrinter.savePrinter(printer, printerId);
    }

    // ============================================================
    // Applies position adjustment to an image file
    // ============================================================

    private static Uri saveAdjustedImage(ContentResolver resolver,
            String sourcePath, int offsetX, int offsetY, int targetWidth, int targetHeight) {
        // Writes a copy of one image shifted by the stored offsets and returns its file URI, or
        // null when any step fails, including running out of memory. The copy keeps the source's
        // own pixel size on a white background. Content pushed past the right or bottom edge is
        // cut off and the uncovered top and left strips stay white; negative offsets shift the
        // image the other way.
        Uri result = null;
        Bitmap src = null;
        Bitmap dst = null;
        FileOutputStream out = null;

        try {
            // Values that hold a scheme separator are treated as URIs and resolved to a file path
            // through the resolver; anything else is used as a path directly.
            String resolvedPath = sourcePath.contains("://")
                    ? MediaUtils.getPathFromUri(resolver, Uri.parse(sourcePath))
                    : sourcePath;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Turning off density scaling keeps the decoded bitmap at the file's real pixel size,
            // which the DPI-based offsets assume.
            opts.inScaled = false;
            src = BitmapFactory.decodeFile(resolvedPath, opts);
            // A file that cannot be decoded yields null; throwing sends control to the catch, so
            // the method returns null.
            if (src == null) {
                Logger.error("");
                throw new Exception();
            }

            // The output has the same size as the source, so its dimensions stay the same whatever
            // the offset.
            dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            Paint paint = new Paint();
            canvas.drawColor(Color.WHITE);
            // Calculate pixel offsets using DPI-based mm-to-pixel conversion
            // Offsets are in 0.1mm units
            float adjustedX = toPixels(offsetX, targetWidth);
            float adjustedY = toPixels(offsetY, targetHeight);
            // Worked example: an X offset of 50 (5 mm) at 300 DPI is 50 / 10 / 25.4 * 300 ≈ 59.1
            // px, so the image is drawn about 59 px to the right.
            canvas.drawBitmap(src, adjustedX, adjustedY, paint);

            // The file is named after the current time in milliseconds and written as JPEG at
            // quality 100, the highest the format allows.
            String tempName = String.format("temp_%s", System.currentTimeMillis()) + ".jpg";
            String tempPath = AppConstants.tempDir + '/' + tempName;
            out = new FileOutputStream(tempPath);
            dst.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The result is set only after the JPEG has been written, so a failure at any earlier
            // step leaves it null.
            result = MediaUtils.fileToUri(tempPath);
        } catch (OutOfMemoryError | Exception e) {
            Logger.error(e.toString());
        } finally {
            // Both bitmaps are recycled here on success and on failure; the returned URI points at
            // the written file, not at them.
            if (src != null) src.recycle();
            if (dst != null) dst.recycle();
            // The stream is flushed and closed last. A close failure is logged but does not clear
            // the URI already held in result.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Returns the images to print when contents alignment is on; it runs on PrintThread. The
     * offsets come from the adjust_pos preferences, and when both are 0 the originals come back
     * and no files are written. Otherwise each image gets a shifted copy. A single failure, or an
     * interrupt from onPause, deletes the copies made so far and falls back to the originals, so
     * the print never gets a mix of shifted and unshifted images.
     */
    private List<ImageData> applyImageAdjustment(List<ImageData> originalImages) {
        SharedPreferences prefs = getSharedPreferences("adjust_pos", MODE_PRIVATE);
        int offsetX = prefs.getInt("left_pos", 0);
        int offsetY = prefs.getInt("top_pos", 0);

        if (offsetX == 0 && offsetY == 0) {
            return originalImages;
        }

        // The DPI values default to 300 when never stored. A stored 0 makes toPixels return 0 and
        // leaves that axis unshifted.
        int targetWidth = prefs.getInt("dpi_width", 300);
        int targetHeight = prefs.getInt("dpi_height", 300);

        List<ImageData> adjustedImages = new ArrayList<>(imageDataList.size());
        for (ImageData item : originalImages) {
            // The source URI is passed as a string, and saveAdjustedImage resolves it back to a
            // file path.
            Uri savedUri = saveAdjustedImage(contentResolver,
                    item.getSourceUri().toString(), offsetX, offsetY, targetWidth, targetHeight);

            // interrupted is checked after each image, so an onPause during a long batch stops it
            // at the next image.
            if (savedUri == null || Uri.EMPTY.equals(savedUri) || interrupted) {
                for (ImageData saved : adjustedImages) {
                    try {
                        MediaUtils.deleteFile(saved.getSourceUri().getPath());
                    } catch (Exception e) {
                        Logger.error("");
                    }
                }
                return originalImages;
            }
            // The new entry carries the original's crop flag, crop area and rotation with the new
            // URI.
            adjustedImages.add(new ImageData(savedUri, item.isCropped(), item.getCropArea(),
                    item.getRotation(), contentResolver));
        }

        // Stored so deleteTempFiles can remove these files later. The field is volatile because it
        // is written here on PrintThread and read on the UI thread.
        adjustedImageList = adjustedImages;
        return adjustedImages;
    }

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_FILE_FORMAT_ERROR = 6;
    private static final int DIALOG_PRINT_END = 4;
    private static final int DIALOG_PRINTER_ERROR = 7;
    private static final int DIALOG_INK_COUNTER_ERROR = 8;
    private static final int DIALOG_INTERNAL_ERROR = 11;
    /**
     * Progress runs on a 0 to 10000 scale: up to 1000 for preparation and 9000 shared across the
     * print pages. PROGRESS_PRINT_END + PROGRESS_PRINT_INIT equals PROGRESS_MAX, the value set
     * when printing ends.
     */
    private static final int PROGRESS_MAX = 10000;
    private static final int PROGRESS_PRINT_INIT = 1000;
    private static final int PROGRESS_PRINT_END = 9000;

    /**
     * Receives PrintService's local broadcasts while the activity is resumed. Status updates go to
     * updateStatus with a flag saying whether the status or support code changed, page counts go
     * to onPagesPrinted, and the ip-resolved notice goes to startPrintJob. It is unregistered in
     * onPause and whenever a dialog is created.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
            case "action.print_service.notify_status":
                // An absent status extra reads as 0, which no case in updateStatus matches, so it
                // falls to the default branches.
                int status = intent.getIntExtra("extra.status", 0);
                String supportCode = intent.getStringExtra("extra.support_code");
                updateStatus(status, supportCode, hasStatusChanged(status, supportCode));
                break;
            case "action.print_service.notify_pages":
                int numPages = intent.getIntExtra("extra.num_printed_pages", 0);
                onPagesPrinted(numPages);
                break;
            case "action.print_service.notify_ip_resolved":
                startPrintJob();
                break;
            }
        }
    };

    /**
     * Print target from the intent. onCreate rejects -1. A value of 0 enables the thumbnail, takes
     * copies from the printer settings and resets copies at print end, and 4 adds the weekday and
     * contents usage counts.
     */
    private int printTarget3;
    private PrinterSettings printer;
    private PrinterStore printerManager;

    /**
     * One protected flag per image, lined up with imageDataList positions; updatePreview passes it
     * to the thumbnail loader.
     */
    private final ArrayList<Boolean> protectedFlags = new ArrayList<Boolean>();

    /**
     * Readable source URIs in the reverse of imageDataList order, as filled by onCreate.
     * beginPrint builds the print list in this order.
     */
    private final ArrayList<Uri> selectedUris = new ArrayList<Uri>();

    /**
     * Result of MediaUtils.checkImageStream for each entry of selectedUris, at the same index.
     */
    private final ArrayList<Boolean> formatFlags = new ArrayList<Boolean>();

    /**
     * The full job sent to the printer: selectedUris, plus a leading blank entry for an odd duplex
     * count, repeated copyCount times. It is indexed by the printed page count.
     */
    private final ArrayList<Uri> printUris = new ArrayList<Uri>();

    /**
     * formatFlags expanded the same way as printUris, so printFlags.get(i) describes
     * printUris.get(i).
     */
    private final ArrayList<Boolean> printFlags = new ArrayList<Boolean>();

    /**
     * selectedUris reversed again, which restores imageDataList order. indexOf on this list maps a
     * print URI back to its image position.
     */
    private final ArrayList<Uri> reversedUris = new ArrayList<Uri>();

    /**
     * Copies of the whole list. Only print target 0 reads this from the printer; other targets
     * keep 1.
     */
    private int copyCount = 1;

    private boolean handoverStarted = false;

    private String cipherPassword;

    private boolean contentsAlignment;

    /**
     * Holds isUseTempSettings(). It is passed to selectPrinter and savePrinter, and when it is
     * true onPause copies the session's settings into the stored printer.
     */
    private boolean printerId;

    private boolean secureFlag;

    /**
     * Holds isActiveNfc(). It is passed to PrintFlowHelper and, when true, makes the printer-error
     * dialog skip the Wi-Fi history variant.
     */
    private boolean handoverAllowed;

    /**
     * Holds isNfcFlag(). It gates startHandoverOff and the hand-over branch in onPause.
     */
    private boolean handoverSupported;

    /**
     * Guards finish() so that only the first of its several callers reaches super.finish().
     */
    private boolean finishing = false;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Tracks registration so that onPause and onCreateDialog unregister the receiver only when it
     * is registered.
     */
    private boolean receiverRegistered;

    /**
     * Set by statuses 8, 10, 13 and 14 and cleared by status 3. It decides whether a cancel or a
     * pause is counted as PrintError or as PrintCancel.
     */
    private boolean errorOccurred = false;

    private RegionThumbnailTask imagePreviewLoader = null;
    private ContentResolver contentResolver;
    private AlmManager usageTracker;
    /**
     * Allows at most one PrintError or PrintCancel count per activity, whichever path reports
     * first.
     */
    private boolean errorLogged;

    private ProgressIndicator progressIndicator = null;
    /**
     * Current bar value on the 0 to PROGRESS_MAX scale; beginPrint resets it to 0.
     */
    private int progressValue = 0;

    /**
     * Printed page count for which updatePreview and updateCountText last ran. It stays -1 until
     * the first refresh, which keeps refreshPreview idle.
     */
    private int currentIndex = -1;
    /**
     * Size of printUris, set in setupViews or by the first updateStatus call. It is -1 before
     * that, and updateStatus does nothing while it is 0 or less.
     */
    private int totalImages = -1;
    private int printedPages;
    private TextView countText = null;
    private TextView errorText = null;
    private TextView infoText = null;
    private LinearLayout printingInfo = null;
    private TextView sizeText = null;
    private TextView mediaText = null;
    private ImageView imagePreview = null;
    private ImageView failureImage = null;
    private ImageView noSupportImage = null;
    private ProgressBar loadingProgress = null;
    private FrameLayout noSupportFilter = null;
    private TextView cancelButton = null;

    private String printerUrl = null;
    private String printerName = null;

    /**
     * Last status reported by PrintService; it starts at 1 and beginPrint resets it to 1.
     */
    private int statusCode = 1;

    private String supportCode = null;
    private List<ImageData> imageDataList;

    private volatile List<ImageData> adjustedImageList;

    private boolean sessionLocked = false;

    /**
     * Created in onResume and cancelled in onPause or when status 4 arrives. It runs on a daemon
     * thread.
     */
    private Timer pollTimer = null;

    private Handler callbackHandler = null;

    /**
     * Written on the UI thread in onPause and read on PrintThread by applyImageAdjustment, which
     * is why it is volatile.
     */
    private volatile boolean interrupted;

    /**
     * Checks the intent and the images, then starts PrintService; printing itself begins only once
     * the service is bound. Invalid input ends in a dialog and an early return, and the service is
     * started only when every image can be opened. An absent print target or image list throws
     * instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize
        sessionLocked = false;

        // initialize
        contentResolver = getContentResolver();
        usageTracker = AlmManager.getInstance();
        errorLogged = false;

        // get extras data
        boolean[] paramFwLockArray = getRotate();
        Intent intent = getIntent();
        printTarget3 = intent.getIntExtra("params.FLG_PRINT_TARGET", -1);
        if (printTarget3 == -1) {
            // no target -> fault
            throw new IllegalArgumentException("the print target is not specified.");
        }

        imageDataList = intent.getParcelableArrayListExtra("params.IMAGE_DATA");
        if (imageDataList == null) {
            throw new IllegalStateException();
        }

        cipherPassword = intent.getStringExtra("params.FLG_CIPHER_PWD");
        contentsAlignment = intent.getBooleanExtra("param.CONTENTS_ALIGNMENT", false);

        // These flags come from the base activity and are read once here for the whole session.
        printerId = isUseTempSettings();
        handoverSupported = isNfcFlag();
        handoverAllowed = isActiveNfc();
        secureFlag = isKeyMismatch();

        // load the printer info
        printerManager = new PrinterStore(this);
        // printerId chooses which stored printer is used. A null result shows the internal-error
        // dialog, and because the service is never bound, nothing is printed.
        printer = printerManager.selectPrinter(printerId);

        if (printer == null) {
            Logger.error("");
            showDialog(DIALOG_INTERNAL_ERROR);
            return;
        }

        // set print_executed flag
        if (!printer.isPrintExecuted()) {
            // The print-executed flag is saved only when it changes from false.
            printer.setPrintExecuted(true);
            printerManager.saveSettings(printer);
        }

        // obtain the number of copies
        copyCount = (printTarget3 == 0 ? printer
                .getImgCopies()
                : 1);

        protectedFlags.clear();

        if (imageDataList.size() == 0) {
            Logger.error("");
            showDialog(DIALOG_FILE_FORMAT_ERROR);
            return;
        } else {
            selectedUris.clear();

            // Worked example with images A, B, C: i = 0 takes C, i = 1 takes B and i = 2 takes A,
            // so selectedUris becomes [C, B, A]. protectedFlags reads the lock array at 0, 1 and
            // 2, so it stays lined up with imageDataList positions, as updatePreview expects.
            final int count = imageDataList.size();
            for (int i = 0; i < count; i++) {
                final Uri uri = imageDataList.get(imageDataList.size() - i - 1).getSourceUri();

                try {
                    // One unreadable image, or an exception while checking it, ends the whole
                    // session with the file-format dialog; there is no partial print.
                    if (isImageReadable(uri)) {
                        selectedUris.add(uri);
                        if (paramFwLockArray != null) {
                            protectedFlags.add(paramFwLockArray[i]);
                        } else {
                            protectedFlags.add(false);
                        }
                    } else {
                        Logger.error("");
                        showDialog(DIALOG_FILE_FORMAT_ERROR);
                        return;
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                    showDialog(DIALOG_FILE_FORMAT_ERROR);
                    return;
                }
            }

            // Probably a critical error, but better safe than sorry
            if (count != selectedUris.size()) {
                Logger.error("");
                showDialog(DIALOG_INTERNAL_ERROR);
                return;
            }

            // Each URI is checked once here, so the print setup and the previews only read the
            // stored flags.
            formatFlags.clear();
            for (int i = 0; i < selectedUris.size(); i++) {
                formatFlags.add(MediaUtils.checkImageStream(contentResolver, selectedUris.get(i)));
            }

            // Reversing selectedUris again gives imageDataList order; for example, [C, B, A]
            // becomes [A, B, C].
            reversedUris.clear();
            for (int i = selectedUris.size() - 1; i >= 0; i--) {
                reversedUris.add(selectedUris.get(i));
            }

            // Usage counts are recorded before the service starts, so they count print attempts,
            // including ones that fail later.
            usageTracker.setIntValue("PrintTimes", 1);
            if (printTarget3 == 4) {
                usageTracker.setIntValue(AlmManager.getWeekdayName(), 1);
            }
            if (printer.getImgAutoSetting() == 2) {
                usageTracker.setIntValue("AutoPrint", 1);
            }

            if (printer.getConnectionType() == 2) {
                usageTracker.setIntValue("WifiDirectPrint", 1);
            } else if (printer.isSelectedPrinter(this)) {
                usageTracker.setIntValue("APPrint", 1);
            }
            usageTracker.flush();

            // The service is both started and bound, so it outlives the binding alone;
            // releaseResources later calls stopSelf and unbinds.
            Intent printIntent = new Intent(IJPrintingActivity.this, PrintService.class);
            startService(printIntent);
            bindService(printIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On connect, beginPrint runs right away. A disconnect only clears the bound flag, so later
     * calls guarded by isServiceBound stop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            isServiceBound = true;
            PrintService.LocalBinder binder = (PrintService.LocalBinder) service;
            printService = binder.getService();
            beginPrint();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            isServiceBound = false;
        }
    };

    /**
     * Starts the print on the bound service. It resets per-session state, enters ProcessingFlag,
     * builds printUris and printFlags, starts PrintThread and then builds the printing screen. If
     * ProcessingFlag cannot be entered, the DIALOG_INK_COUNTER_ERROR dialog is shown and one
     * PrintError count is recorded instead.
     */
    private void beginPrint() {
        handoverStarted = false;
        statusCode = 1;
        supportCode = null;
        progressValue = 0;

        // A session already running in this activity is not started a second time, for example on
        // a second service connection.
        if (sessionLocked) {
            return;
        }

        // check if printer exists
        if (printer == null) {
            showDialog(DIALOG_INTERNAL_ERROR);
            return;
        }

        // Request running state and flag ON
        if (!ProcessingFlag.tryBegin()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // display a message
                    showDialog(DIALOG_INK_COUNTER_ERROR);
                    if (!errorLogged) {
                        usageTracker.setIntValue("PrintError", 1).flush();
                        errorLogged = true;
                    }
                }
            });
            return;
        } else {
            // sessionLocked records that this activity entered the flag, so releaseResources ends
            // it only in that case.
            sessionLocked = true;
        }

        // start the print.
        interrupted = false;
        errorOccurred = false;

        // Working copies, so inserting the duplex blank page does not change selectedUris or
        // formatFlags.
        final List<Uri> images = new ArrayList<>(selectedUris);
        final List<Boolean> fwLocks = new ArrayList<>(formatFlags);
        final PrintSettings settings = getPrintSettings();

        // the number of images is an odd number and selects the double-sided tab
        if (images.size() % 2 == 1
                && settings.getDuplexMode() != 1
                && settings.getDuplexMode() != 0xFFFF) {
            // an empty file is added (start empty image)
            images.add(0, Uri.parse(""));
            fwLocks.add(0, false);
        }

        // Worked example: three images, a duplex mode other than 1 and 0xFFFF, and two copies give
        // four entries after the blank is added, so printUris holds 8 URIs and printFlags holds 8
        // flags.
        printUris.clear();
        printFlags.clear();
        for (int i = 0; i < copyCount; i++) {
            printUris.addAll(images);
            printFlags.addAll(fwLocks);
        }

        // The job runs on its own thread because applyImageAdjustment may decode and write every
        // image. setupViews follows, so totalImages reads the filled printUris.
        new PrintThread().start();

        setupViews();
    }

    /**
     * Returns the image settings of the selected printer and throws if no printer was loaded;
     * updateCountText and PrintThread both rely on it.
     */
    private PrintSettings getPrintSettings() {
        // check if printer exists
        if (printer == null) {
            // if printing target not exists an exception is generated because it
            // doesn't work
            throw new IllegalArgumentException("mPrinter cannot be null");
        }

        return printer.getImgSettings();
    }

    /**
     * Replaces the layout with the printing screen and caches its views. Until this runs the view
     * fields are null, which refreshProgress and refreshPreview check for. The thumbnail area is
     * hidden unless the target is 0, and the closing updateStatus draws the initial state.
     */
    private void setupViews() {
        setContentView(R.layout.activity_printing_portrait);

        // set title
        setupTitleBar(getString(R.string.n3_1_print),
                false,
                false, false, false);

        infoText = (TextView) findViewById(R.id.textInfo);
        infoText.setText("");

        printingInfo = (LinearLayout) findViewById(R.id.printing_info);
        printingInfo.setVisibility(View.GONE);
        sizeText = (TextView) findViewById(R.id.printing_size);
        mediaText = (TextView) findViewById(R.id.printing_media);

        FrameLayout imgAreaLayout = (FrameLayout) findViewById(R.id.imgArea);
        imagePreview = (ImageView) findViewById(R.id.imagePreview);
        failureImage = (ImageView) findViewById(R.id.imagePreview_failureloading);
        noSupportImage = (ImageView) findViewById(R.id.imagePreview_nosupport);
        loadingProgress = (ProgressBar) findViewById(R.id.img_onload);
        if (printTarget3 != 0) {
            imgAreaLayout.setVisibility(View.INVISIBLE);
        }
        imagePreview.setAdjustViewBounds(true);

        progressIndicator = (ProgressIndicator) findViewById(R.id.indicator);
        progressIndicator.setMax(PROGRESS_MAX);

        countText = (TextView) findViewById(R.id.textCount);
        countText.setVisibility(View.GONE);
        countText.setText("");

        errorText = (TextView) findViewById(R.id.textError);
        errorText.setVisibility(View.GONE);
        errorText.setText("");

        noSupportFilter = (FrameLayout) findViewById(R.id.nosupport_filter);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        // Cancel only asks the service to stop; the activity closes when status 12 arrives. The
        // button is disabled at once, so a second tap sends nothing more, and the same handler
        // runs after showExitState relabels it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButton.setEnabled(false);
                printService.cancelPrint();
            }
        });


        // Spaces become %20 so the model name can be placed in a URL.
        if (printer.getModelName() != null) {
            printerUrl = printer.getModelName().replace(" ", "%20");
        }
        printerName = printer.getNickname();

        totalImages = printUris.size();
        updateStatus(statusCode, supportCode, true);
    }

    /**
     * Adds usage counts for the print kind, for the media category when AlmManager names one, and
     * for the paper-size section, then flushes them.
     */
    private void logPrintStart() {
        if (printTarget3 == 0) {
            usageTracker.setIntValue("PhotoPrint", 1);
        } else if (printTarget3 == 4) {
            usageTracker.setIntValue("ContentsPrint", 1);
        }
        if (AlmManager.getCategoryName(printer.getImgMediaType()) != null) {
            usageTracker.setIntValue(AlmManager.getCategoryName(printer.getImgMediaType()), 1);
        }
        usageTracker.setIntValue(AlmManager.getSectionName(printer.getImgPaperSize()),
                1);
        usageTracker.flush();
    }

    /**
     * Stores the page count from a broadcast and redraws with the current status. changed is
     * passed as true, so the texts are refreshed too.
     */
    private void onPagesPrinted(int printedPages) {
        this.printedPages = printedPages;
        updateStatus(statusCode, supportCode, true);
    }

    private void refreshProgress() {
        // The views exist only once beginPrint has reached setupViews.
        if (progressIndicator == null) return;
        updateProgress(statusCode, printedPages);
    }

    /**
     * Hides the progress bar and relabels cancel as exit; the jam and not-supported statuses use
     * this.
     */
    private void showExitState() {
        progressIndicator.setVisibility(false);
        cancelButton.setText(R.string.n25_4_exit);
    }

    /**
     * Central view update for every status report. The first switch picks the error message, fills
     * the paper and media names, and handles the terminal statuses 4, 11, 12 and 15 by returning
     * after a dialog or finish. The second switch lays out the texts for the remaining statuses.
     * The view part runs only when changed is true, while progress and the per-page refresh run on
     * every call.
     */
    private void updateStatus(int status, String supportCode, boolean changed) {
        this.statusCode = status;
        this.supportCode = supportCode;
        // Before setupViews runs, totalImages is taken from printUris, so an early broadcast still
        // has a page total.
        if (totalImages < 0) totalImages = printUris.size();

        if (totalImages > 0) {
            // screen status display
            if (changed) {
                int messageId;
                String selectSize = "";
                String selectMediaType = "";

                // Preparing is the default text for any status not matched below.
                messageId = R.string.n18_1_msg_preparing;

                switch (status) {
                    // Printing
                    case 3:
                        try {
                            selectMediaType = ResourceArrays
                                    .getNameForValue(this, 1,
                                            printer.getImgMediaType());
                            selectSize = ResourceArrays
                                    .getNameForValue(this, 0,
                                            printer.getImgPaperSize());
                        } catch (Exception e) {
                            Logger.error("");
                        }
                        errorOccurred = false;
                        break;
                    // Print end
                    case 4:
                        // progressIndicator is still null if print end arrives before setupViews.
                        if (progressIndicator != null) {
                            progressIndicator.setProgress(PROGRESS_PRINT_END + PROGRESS_PRINT_INIT);
                        }
                        progressValue = PROGRESS_PRINT_END + PROGRESS_PRINT_INIT;

                        // Stopped so that no further polling runs once printing has ended.
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer.purge();
                        }
                        showDialog(DIALOG_PRINT_END);
                        return;
                    // Connection impossible
                    case 5:
                        messageId = R.string.n17_5_msg_cant_comm_print;
                        break;
                    case 6:
                        messageId = R.string.n17_4_msg_chk_printer;
                        break;
                    // Paper out
                    case 7:
                        try {
                            selectMediaType = ResourceArrays
                                    .getNameForValue(this, 1,
                                            printer.getImgMediaType());
                            selectSize = ResourceArrays
                                    .getNameForValue(this, 0,
                                            printer.getImgPaperSize());
                        } catch (Exception e) {
                            Logger.error("");
                        }
                        messageId = R.string.n17_1_msg_paper_not_set;
                        break;
                    // Jam
                    case 8:
                        showExitState();
                        messageId = R.string.n17_3_msg_jam;
                        errorOccurred = true;
                        break;
                    // Cover open
                    case 9:
                        messageId = R.string.n17_2_msg_cover_open;
                        break;
                    case 10:
                    case 14:
                        messageId = R.string.n17_4_msg_chk_printer;
                        errorOccurred = true;
                        break;
                    // Printer error
                    case 11:
                        if (!errorLogged) {
                            usageTracker.setIntValue("PrintError", 1).flush();
                            errorLogged = true;
                        }
                        showDialog(DIALOG_PRINTER_ERROR);
                        return;
                    // Canceling
                    case 12:
                        // The canceling text is set and finish follows at once; errorOccurred
                        // decides whether an error or a cancel is counted.
                        infoText.setText(getString(R.string.n30_1_canceling));

                        if (!errorLogged) {
                            usageTracker.setIntValue(errorOccurred
                                    ? "PrintError" : "PrintCancel", 1)
                                    .flush();
                            errorLogged = true;
                        }
                        finish();
                        return;
                    // Not support error
                    case 13:
                        showExitState();
                        messageId = R.string.n70_15_printersettings_notsupport;
                        errorOccurred = true;
                        break;
                    // Internal error
                    case 15:
                        if (!errorLogged) {
                            usageTracker.setIntValue("PrintError", 1).flush();
                            errorLogged = true;
                        }
                        showDialog(DIALOG_INTERNAL_ERROR);
                        return;

                    default:
                        break;
                }

                // Statuses 1 and 2 show only the preparing text, and 3 shows the count plus the
                // size and media line. Status 7 keeps the size and media line beside its error,
                // and every other status shows the message picked above.
                switch (status) {
                    case 1:
                    case 2:
                        infoText.setText(R.string.n18_1_msg_preparing);
                        countText.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                        printingInfo.setVisibility(View.GONE);
                        break;
                    case 3:
                        infoText.setText(R.string.n16_1_printing);
                        countText.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.GONE);
                        printingInfo.setVisibility(View.VISIBLE);
                        sizeText.setText(selectSize);
                        mediaText.setText(selectMediaType);
                        break;
                    case 7:
                        infoText.setText(R.string.n16_1_printing);
                        countText.setVisibility(View.GONE);
                        errorText.setText(messageId);
                        errorText.setVisibility(View.VISIBLE);
                        printingInfo.setVisibility(View.VISIBLE);
                        sizeText.setText(selectSize);
                        mediaText.setText(selectMediaType);
                        break;
                    default:
                        infoText.setText(R.string.n16_1_printing);
                        countText.setVisibility(View.GONE);
                        errorText.setText(messageId);
                        errorText.setVisibility(View.VISIBLE);
                        printingInfo.setVisibility(View.GONE);
                        break;
                }

                // The printer's support code follows the error message.
                if (supportCode != null && !supportCode.equals("")) {
                    errorText.append("\n" + supportCode);
                }

                if (statusCode == 7
                        || statusCode == 9) {
                    if (createRestorer().needsRestore()) {
                    }
                }
            }

            // Progress and the per-page refresh run even when changed is false, because page
            // broadcasts arrive with an unchanged status.
            updateProgress(statusCode, printedPages);

            // The preview and the count are redrawn only when the page count moves, for example
            // from 0 to 1.
            if (printedPages != currentIndex) {
                // Print-start usage is counted when getAcceptance() returns 1 and at least one
                // page has printed, on each page change that meets both conditions.
                if (usageTracker.getAcceptance() == 1 && 1 <= printedPages) {
                    logPrintStart();
                }
                currentIndex = printedPages;
                try {
                    updatePreview();
                    updateCountText();
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        }
    }

    /**
     * Returns true when the status differs, or when the support code differs with either side
     * non-null; two nulls compare equal. Example: a stored status 7 with code null and a new
     * status 7 with code "A" gives true.
     */
    private boolean hasStatusChanged(int status, String supportCode) {
        return status != statusCode
                || (supportCode != null && !supportCode.equals(this.supportCode))
                || (this.supportCode != null && !this.supportCode.equals(supportCode));
    }

    /**
     * Calls PrintFlowHelper.startPrint with uiHandler and the current printer, only when hand-over
     * is supported and has not started. When showMessage is true, a toast says printing was
     * interrupted.
     */
    private void startHandoverOff(boolean showMessage) {
        // Runs at most once per activity. The processing gate is left when the handover finishes.
        if (handoverSupported && !handoverStarted) {
            handoverStarted = true;
            new PrintFlowHelper(this).startPrint(uiHandler, printer, true, handoverAllowed,
                    false, false, new PrintFlowHelper.PrintCallback() {
                        @Override
                        public void onStart() {
                            Logger.debug("=================="
                                    + getLocalClassName() + " mHandoverOff.start ");
                        }

                        @Override
                        public void onFinish(boolean result) {
                            ProcessingGate.leave();
                        }
                    });
            if (showMessage) {
                ViewUtils.showToast(getApplicationContext(), R.string.n17_14_printing_interrupt);
            }
        }
    }

    /**
     * An image counts as readable when the resolver can open a stream to it; no bytes are read. A
     * null URI, any exception and running out of memory all give false, and an opened stream is
     * closed in every case.
     */
    private boolean isImageReadable(Uri uri) {
        boolean result = false;
        if (uri != null) {
            InputStream stream = null;
            try {
                stream = getContentResolver().openInputStream(uri);
                result = true;
            } catch (Exception e) {
                Logger.error(e.toString());
            } catch (OutOfMemoryError e) {
                Logger.error(e.toString());
                System.gc();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Logger.error(e.toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Converts an offset in tenths of a millimetre to pixels at the given DPI: divide by 10 for
     * millimetres, by 25.4 for inches, then multiply by the DPI. Example: 100 at 300 DPI is 10 mm,
     * about 0.394 in, about 118.1 px. A DPI of 0 returns 0 instead.
     */
    private static float toPixels(int offsetMillimeters, int dpi) {
        if (dpi != 0) {
            float inches = offsetMillimeters / 10.0f / 25.4f;
            return inches * dpi;
        }
        return 0.0f;
    }

    /**
     * Advances the bar for statuses 1 to 3 and leaves it unchanged for other statuses. Status 2
     * adds 400 while the value is at most 1000 (0, 400, 800, 1200, then it stops). For 1 and 3
     * with one image, the bar jumps to 1000, then adds 400 per call while the value is at most
     * 7000, topping out at 7400. Values reaching PROGRESS_MAX are held at 9999, so only print end
     * shows a full bar.
     */
    private void updateProgress(int status, int page) {
        if (status == 2
                || status == 1
                || status == 3) {
            if (status == 2) {
                if (progressValue <= 1000) {
                    progressValue += 400;
                }
            } else {
                if (totalImages == 1) {
                    if (progressValue < PROGRESS_PRINT_INIT) {
                        progressValue = PROGRESS_PRINT_INIT;
                    } else if (progressValue <= 7000) {
                        progressValue += 400;
                    }
                } else if (totalImages < 10) {

                    if (progressValue < PROGRESS_PRINT_INIT) {
                        progressValue = PROGRESS_PRINT_INIT;
                    } else {
                        // With 2 to 9 images each page owns a slot of 9000 / totalImages. Example:
                        // 4 images on page 1 give a slot of 2250, a start of 3250 and an end of
                        // 5500. The bar jumps to 3250 if it is below that, then adds 200 per call
                        // while it is at most 5500, so it can pass 5500 by up to 200.
                        int progressIncrement = PROGRESS_PRINT_END / totalImages;
                        int progressStart = progressIncrement * page + PROGRESS_PRINT_INIT;
                        int progressEnd = progressIncrement * (page + 1) + PROGRESS_PRINT_INIT;
                        if (progressValue <= progressEnd) {
                            if (progressValue < progressStart) {
                                progressValue = progressStart;
                            } else {
                                progressValue += 200;
                            }
                        }
                    }
                } else {
                    // With 10 or more images the bar is set straight to the end of the current
                    // page's slot, with a slot of at least 1. Example: 20 images on page 3 give
                    // 450 * 4 + 1000 = 2800.
                    int progressIncrement = PROGRESS_PRINT_END / totalImages;
                    if (progressIncrement < 1) {
                        progressIncrement = 1;
                    }
                    progressValue = (progressIncrement * (page + 1) + PROGRESS_PRINT_INIT);
                }
            }

            if (progressValue >= PROGRESS_MAX) {
                progressValue = PROGRESS_MAX - 1;
            }
            progressIndicator.setProgress(progressValue);
        } else {
            progressIndicator.setProgress(progressValue);
        }
    }

    /**
     * Draws the thumbnail for the page at currentIndex, and only for print target 0. It maps the
     * print entry back to its image position through reversedUris. A cached thumbnail is shown
     * with the supported or not-supported overlay; otherwise a load starts and a black placeholder
     * with a spinner stands in. When isCurrentRotated returns false, the failure image is shown.
     */
    private void updatePreview() {
        Display display;
        int imgSize;
        int scaledImgWidth = 0;
        int scaledImgHeight = 0;
        double scale;
        int position;
        boolean loadSuccess = true;
        int orgImgWidth = 0;
        int orgImgHeight = 0;

        // currentIndex < printUris.size() keeps the refresh in range once the printed count
        // reaches the end of the list.
        if (printTarget3 == 0
                && printUris.size() > 0
                && reversedUris.size() > 0
                && protectedFlags.size() > 0
                && printFlags.size() > 0
                && currentIndex < printUris.size()) {
            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            scaledImgWidth = display.getWidth();
            scaledImgHeight = display.getHeight();
            
            // The thumbnail fits a square whose side is the shorter screen side, for example 1080
            // on a 1080 x 1920 screen. The width and height start as the screen size.
            if (scaledImgWidth > scaledImgHeight) {
                imgSize = scaledImgHeight;
            } else {
                imgSize = scaledImgWidth;
            }
            
            Bitmap thumbnailBitmap = null;
            if (imagePreviewLoader != null) {
                // Copies repeat URIs in printUris, and indexOf on reversedUris maps each repeat to
                // the same image position.
                position = reversedUris.indexOf(printUris.get(currentIndex));
                if (position < 0) {
                    // The blank page added for duplex has no thumbnail, so a white page is shown.
                    thumbnailBitmap = Bitmap.createBitmap(imgSize, imgSize, Bitmap.Config.RGB_565);
                    new Canvas(thumbnailBitmap).drawColor(Color.WHITE);
                    loadingProgress.setVisibility(View.INVISIBLE);
                    failureImage.setVisibility(View.INVISIBLE);
                    noSupportImage.setVisibility(View.INVISIBLE);
                    imagePreview.setImageBitmap(thumbnailBitmap);
                    return;
                }

                // A cached thumbnail is used directly. Otherwise a load is requested and the
                // placeholder size comes from the crop area or from the file's own size.
                thumbnailBitmap = imagePreviewLoader.getCurrentBitmap(position);
                if (thumbnailBitmap == null) {
                    boolean protect = false;
                    if (!protectedFlags.isEmpty()) {
                        protect = protectedFlags.get(position);
                    }
                    imagePreviewLoader
                            .requestLoad(position, imgSize, imgSize, 0,
                                    protect);

                    String imagePath = MediaUtils.getPathFromUri(contentResolver,
                            printUris.get(currentIndex));

                    ImageData output = imageDataList.get(position);
                    
                    if (output.isCropped()
                            && output.getCropArea() != null) {
                        orgImgWidth = (int) output.getCropArea().width();
                        orgImgHeight = (int) output.getCropArea().height();
                    } else {
                        orgImgWidth = BitmapUtils.getWidthFromPath(imagePath);
                        orgImgHeight = BitmapUtils.getHeightFromPath(imagePath);
                    }
                    
                    // Example: a 4000 x 3000 image in a 1080 square gives scale min(0.27, 0.36) =
                    // 0.27 and a 1080 x 810 placeholder. If either size is unknown, the screen
                    // size set above is kept.
                    if (orgImgWidth > 0 && orgImgHeight > 0) {
                        scale = Math.min((double) imgSize / orgImgWidth,
                                (double) imgSize / orgImgHeight);
                        scaledImgWidth = (int) (orgImgWidth * scale);
                        scaledImgHeight = (int) (orgImgHeight * scale);
                    }
                    
                }

                // The isCurrentRotated result chooses between the normal view and the failure
                // image below.
                loadSuccess = imagePreviewLoader.isCurrentRotated(position);
            }

            // With no bitmap yet, a black placeholder and the spinner are shown; this also covers
            // a null loader, which keeps the screen-size placeholder.
            if (thumbnailBitmap == null) {
                thumbnailBitmap = Bitmap
                        .createBitmap(scaledImgWidth, scaledImgHeight,
                                Bitmap.Config.RGB_565);
                new Canvas(thumbnailBitmap).drawColor(Color.BLACK);
                loadingProgress.setVisibility(View.VISIBLE);
                failureImage.setVisibility(View.INVISIBLE);
                noSupportImage.setVisibility(View.INVISIBLE);
            } else if (!loadSuccess) {
                failureImage.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.INVISIBLE);
                imagePreview.setVisibility(View.INVISIBLE);
                noSupportImage.setVisibility(View.INVISIBLE);
            } else {
                loadingProgress.setVisibility(View.INVISIBLE);

                // printFlags holds checkImageStream's result for this print entry; false shows the
                // not-supported icon and its foreground tint.
                if (printFlags.get(currentIndex)) {
                    failureImage.setVisibility(View.INVISIBLE);
                    noSupportImage.setVisibility(View.INVISIBLE);
                    noSupportFilter.setForeground(getResources().getDrawable(
                            R.color.support_foreground));
                } else {
                    failureImage.setVisibility(View.INVISIBLE);
                    noSupportImage.setVisibility(View.VISIBLE);
                    noSupportFilter.setForeground(getResources().getDrawable(
                            R.color.nosupport_foreground));
                }
            }

            imagePreview.setImageBitmap(thumbnailBitmap);
        }
    }

    /**
     * Consumes the back key so it does nothing on this screen; other keys get the default
     * handling, and a null event is not handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Shows the current sheet number and the total. With a duplex mode other than 1 or 0xFFFF, two
     * pages share a sheet, so 5 pages give ceil(2.5) = 3. The current number is the printed count
     * + 1, capped at that total; 4 printed of 3 sheets shows 3 of 3.
     */
    private void updateCountText() {

        if (printer == null) {
            Logger.error("");
            countText.setText("error");
        } else {
            // obtain print settings
            PrintSettings settings = getPrintSettings();
            if (settings == null) {
                Logger.error("");

                // display count error
                countText.setText("error");
            } else {

                int maxCount = totalImages;
                // with duplex printing two images share one sheet
                if (settings.getDuplexMode() != 1
                        && settings.getDuplexMode() != 0xFFFF) {
                    // is the number of total images divided by 2?
                    maxCount = (int) Math.ceil(maxCount / 2.0);
                }
                // compute the number of the current page
                int currentCount = Math.min(currentIndex + 1, maxCount);

                String countString = String.format(
                        getString(R.string.n7_22_print_img_total),
                        currentCount, maxCount);
                countText.setText(countString);
            }

        }
    }

    /**
     * Redraws the thumbnail and the count when a thumbnail loads and in onResume. It returns
     * quietly until setupViews has created the views and updateStatus has set a page index.
     */
    void refreshPreview() {
        if (imagePreview == null || loadingProgress == null
                || failureImage == null || noSupportImage == null
                || currentIndex < 0 || totalImages < 0) {
            return;
        }

        try {
            updatePreview();
            updateCountText();
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public void finish() {
        if (!finishing) {
            finishing = true;
            super.finish();
        }
    }

    /**
     * Builds each managed dialog the first time its id is shown. Every call first unregisters the
     * status receiver, so once any dialog is created, no more status or page broadcasts reach
     * updateStatus behind it. Each case installs a listener that sets a result and finishes the
     * activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (receiverRegistered) {
            localBroadcastManager.unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
        dialog = super.onCreateDialog(id);
        switch (id) {
            case DIALOG_PRINT_END:
                // After a target-0 print, copies are set back to 1 before the printer is saved;
                // the save happens for every target.
                if (printTarget3 == 0) {

                    printer.setImgCopies(1);
                }
                printerManager.savePrinter(printer, this.printerId);

                dialog = new AlertDialogBuilder(this)
                        .setTitle(R.string.n16_5_print_status)
                        .setMessage(R.string.n16_6_msg_print_end)
                        .setPositiveButton(R.string.n7_18_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent();
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                })
                        .create();
                break;

            case DIALOG_FILE_FORMAT_ERROR:
                dialog = new AlertDialogBuilder(this)
                        .setMessage(R.string.n7_17_no_image)
                        .setPositiveButton(R.string.n7_18_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent();
                                        setResult(Activity.RESULT_CANCELED,
                                                intent);
                                        finish();
                                    }
                                })
                        .create();
                break;
            // When the printer has a recorded destSSID, hand-over is not active and the device is
            // not connected to that network, the Wi-Fi history dialog is shown; otherwise a plain
            // cannot-communicate message appears. Dismissing either dialog finishes the activity
            // with RESULT_CANCELED.
            case DIALOG_PRINTER_ERROR: {
                AlertDialog printerErrorDialog;
                String destSSID = printer.getConnectedApparatusName();
                if (destSSID != null && !handoverAllowed
                        && !isConnectedTo(destSSID, printer.getConnectionType())) {
                    printerErrorDialog = DialogFactory
                            .createWifiHistoryDialog(
                                    this,
                                    getString(R.string.n16_5_print_status),
                                    destSSID);
                } else {
                    printerErrorDialog = new AlertDialogBuilder(this)
                            .setTitle(R.string.n16_5_print_status)
                            .setMessage(
                                    getString(R.string.n17_5_msg_cant_comm_print))
                            .setPositiveButton(R.string.n7_18_ok, null).create();
                }
                dialog = printerErrorDialog;

                printerErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent();
                        IJPrintingActivity.this.setResult(RESULT_CANCELED,
                                intent);
                        IJPrintingActivity.this.finish();
                    }
                });
                break;
            }
            case DIALOG_INK_COUNTER_ERROR:
                dialog = new AlertDialogBuilder(this)
                        .setMessage(R.string.n17_10_msg_used)
                        .setPositiveButton(R.string.n7_18_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent();
                                        setResult(Activity.RESULT_CANCELED,
                                                intent);
                                        finish();
                                    }
                                })
                        .create();
                break;
            case DIALOG_INTERNAL_ERROR:
                dialog = DialogFactory
                        .createOkDialog(
                                this,
                                getString(R.string.n17_9_app_error),
                                getString(
                                        R.string.n17_11_msg_app_error));
                // Only cancelling is hooked up here; it sets RESULT_CANCELED and finishes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_CANCELED, intent);
                        finish();
                    }
                });

                break;
            default:
                break;
        }

        return dialog;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Pausing detaches the receiver, the thumbnail handler and the poll timer. If hand-over is
     * supported and the Wi-Fi controller says the connection needs restoring, the print is
     * abandoned. Cleanup runs when the activity is finishing or being recreated for a
     * configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (receiverRegistered) {
            localBroadcastManager.unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }

        if (imagePreviewLoader != null) {
            // Clearing the handler keeps thumbnail messages from reaching a paused activity;
            // onResume creates a new loader.
            imagePreviewLoader.setHandler(null);
        }

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
        }

        // start access point change
        WifiController wifiController = createRestorer();
        // This applies while the activity is not yet finishing, or during a configuration change.
        // interrupted stops applyImageAdjustment, and finish makes isFinishing true, so the
        // cleanup block below runs in the same onPause.
        if (handoverSupported && wifiController.needsRestore()
                && (!super.isFinishing() || isChangingConfigurations())) {
            startHandoverOff(true);
            interrupted = true;
            if (!errorLogged) {
                usageTracker.setIntValue(errorOccurred ? "PrintError"
                        : "PrintCancel", 1).flush();
                errorLogged = true;
            }
            finish();
        }

        // Release and settings copy-back happen only when the activity is going away or being
        // recreated; a plain pause keeps the service bound.
        if (super.isFinishing() || isChangingConfigurations()) {
            releaseResources();
            // With temporary settings, the stored entry, looked up by MAC address, takes the
            // session printer's settings through copyPrinterSettings and is saved with false.
            if (printerId && printerManager.hasPrinter(printer)) {
                PrinterSettings temp = (PrinterSettings) printerManager.getPrinter(printer.getMacAddress());
                copyPrinterSettings(temp, printer);
                printerManager.savePrinter(temp, false);
            }
        }
    }

    /**
     * Stops and unbinds the service if it is bound, ends ProcessingFlag if this activity entered
     * it, and deletes the session's temporary files.
     */
    private void releaseResources() {
        if (isServiceBound) {
            printService.stopSelf();
            unbindService(serviceConnection);
        }

        if (sessionLocked) {
            ProcessingFlag.end();
            sessionLocked = false;
        }

        deleteTempFiles();
    }

    /**
     * Reconnects the screen to the print. It registers the receiver, starts the thumbnail loader
     * for target 0, and reads the current pages, status and support code straight from the
     * service, because broadcasts sent while paused were not received. An empty selectedUris, as
     * when onCreate stopped before adding any image, returns before all of this, so no timer or
     * loader starts.
     */
    @Override
    public void onResume() {
        super.onResume();

        // no selected images means there is nothing to print
        if (selectedUris.size() == 0) {
            return;
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.print_service.notify_status");
            filter.addAction("action.print_service.notify_pages");
            filter.addAction("action.print_service.notify_ip_resolved");
            localBroadcastManager.registerReceiver(statusReceiver, filter);
            receiverRegistered = true;
        }
        MediaTypeChecker.ensureStorage(this);
        // Thumbnails are loaded only for target 0; setupViews hides the image area for other
        // targets.
        if (printTarget3 == 0) {
            imagePreviewLoader = new RegionThumbnailTask();

            // The handler is created once and reused across resumes; it is handed to the loader
            // below.
            if (callbackHandler == null) {
                callbackHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                        // thumbnail loaded
                        case 1:
                            refreshPreview();
                            break;
                        // thumbnail loading failed
                        case 2:
                            showDialog(DIALOG_INTERNAL_ERROR);
                            break;
                        default:
                            break;
                        }
                        return false;
                    }
                });
            }

            imagePreviewLoader.startLoadingItems(this, callbackHandler,
                    imageDataList, getContentResolver());
        }

        refreshPreview();

        if (isServiceBound)
        {
            printedPages = printService.getPrintedPages();
            int tempStatus = printService.getStatus();
            String tempSupportCode = printService.getSupportCode();
            updateStatus(tempStatus, tempSupportCode, hasStatusChanged(tempStatus, tempSupportCode) );
            // Picks up an IP resolution reported while the receiver was unregistered; printStarted
            // keeps startPrintJob from running twice.
            if (printService.isIpResolved()) {
                startPrintJob();
                }
        }
        // Every 2000 ms, starting with an immediate first run, a daemon timer posts
        // refreshProgress to the UI thread while the service is bound, so the bar keeps advancing
        // between broadcasts.
        pollTimer = new Timer(true);
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isServiceBound) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshProgress();
                        }
                    });
                }
            }
        }, 0, 2000);
    }

    /**
     * Created along with the activity, so it posts to that thread's looper; the poll timer and
     * PrintFlowHelper use it.
     */
    private Handler uiHandler = new Handler();

    /**
     * Runs image adjustment and the call to PrintService.startPrint off the UI thread, passing
     * either the adjusted or the original image list together with the printer, settings, cipher
     * password and secure flag.
     */
    private class PrintThread extends Thread {
        @Override
        public void run() {
            printService.startPrint(printer, getPrintSettings(),
                    contentsAlignment ? applyImageAdjustment(imageDataList) : imageDataList,
                    cipherPassword, secureFlag);
        }
    }

}

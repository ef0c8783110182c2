package jp.co.fenrovex.bsd.ad.pixusatelier.scan;

import static jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest.registerPrinter;
import static jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest.startAfresh;
import static jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest.shownDialog;
import static jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJScanningActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PreferActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ScannerMainActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SearchActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.service.ScanService;
import stubs.printer.StandInPrinter;
import stubs.provider.LegacyMediaProvider;

/**
 * Scanning as a new user does it, against the stand-in scanner: main menu, scan settings, scan, the saved page in
 * the viewer. Screens land in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    /**
     * The application is shared by the helpers for strings, the bindService shadow and the content
     * resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the first value of each key changed through set, so tearDown can put it back.
     */
    private final Map<String, String> saved = new HashMap<>();
    private StandInPrinter printer;

    @Before
    public void setUp() {
        printer = startAfresh();
        // Registers the provider under the MediaStore authority, so the saved page's media row can
        // be queried back in the first test.
        Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        // what the system does on bindService: hand the scanning screen the scan service's binder
        ScanService service = Robolectric.setupService(ScanService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        // Restores only the keys that were changed, so feeder or stop-delay settings don't carry
        // over into the next test.
        saved.forEach(printer::set);
    }

    /** Changes a stand-in setting for this test. */
    private void set(String key, String value) {
        // putIfAbsent keeps the value from before the first change; calling set twice on one key
        // still restores the original.
        saved.putIfAbsent(key, printer.setting(key));
        printer.set(key, value);
    }

    /** The scan settings screen as the main menu opens it. */
    private static ActivityController<ScannerMainActivity> scanSettings() {
        // setup takes the menu through create, start and resume.
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // The menu starts another activity on launch; that intent is popped here and answered with
        // RESULT_OK and no data, so the menu behaves as if it had been accepted.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, null);
        menu.findViewById(R.id.scanView).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Fails unless the scanView click started the scan settings screen.
        assertEquals(ScannerMainActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent passes its extras on to the settings screen.
        return Robolectric.buildActivity(ScannerMainActivity.class, next).setup();
    }

    /** Presses scan and starts the scanning screen it opens; its bindService reaches the scan service. */
    private static ActivityController<IJScanningActivity> scan(ScannerMainActivity main) {
        main.findViewById(R.id.btnScan).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails unless the scan button started the scanning screen; setup then triggers its
        // bindService.
        assertEquals(IJScanningActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(IJScanningActivity.class, next).setup();
    }

    /** Waits for the dialog with this message. */
    private static AlertDialog dialog(String message) throws InterruptedException {
        // Polls for up to 30000 ms until the shown dialog's text matches exactly; String.valueOf
        // turns a null message into "null" instead of throwing.
        waitFor(() -> shownDialog() != null
                && message.equals(String.valueOf(shadowOf((AlertDialog) shownDialog()).getMessage())), 30000);
        return (AlertDialog) shownDialog();
    }

    /** Opens a setting row's chooser, picks the item with the given label and comes back to the screen. */
    private static void choose(ActivityController<ScannerMainActivity> main, int row, String label) {
        main.get().findViewById(row).performClick();
        // The row click starts the chooser, and StartAppTest.follow returns that chooser activity
        // for the settings screen.
        PreferActivity prefer = StartAppTest.follow(main.get(), PreferActivity.class);
        // The chooser's list is taken as the first child of its content view.
        ListView list = (ListView) ((ViewGroup) prefer.findViewById(android.R.id.content)).getChildAt(0);
        // The loop does not break, so every item with a matching label is clicked. If nothing
        // matches, nothing is clicked and the isFinishing assertion below fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Picking an item must finish the chooser.
        assertTrue(prefer.isFinishing());
        // Pausing and resuming makes the settings screen re-read the choice, so the row's
        // elementName can be checked against the label.
        main.pause().resume();
        assertEquals(label, ((TextView) main.get().findViewById(row).findViewById(R.id.elementName)).getText()
                .toString());
    }

    @Test
    public void scan_savesThePageAsAJpeg_registersAndThumbnailsIt_andTheViewerOpensOnIt() throws Exception {
        registerPrinter(printer);
        ActivityController<ScannerMainActivity> main = scanSettings();
        assertEquals(printer.setting("model"),
                ((TextView) main.get().findViewById(R.id.scannerName)).getText().toString());
        choose(main, R.id.btn_Func1, "Photo");
        choose(main, R.id.btn_Func2, "Grayscale");
        choose(main, R.id.btn_Func3, "Card");
        PrinterSettings stored = (PrinterSettings) new PrinterManager(app).getCurrentPrinter();
        // The three choices are stored as scan type 1, color 1 and book 0 on the current printer.
        assertEquals(1, stored.getScanType());
        assertEquals(1, stored.getScanColor());
        assertEquals(0, stored.getScanBook());
        StartAppTest.screenshot(main.get(), "scan-settings.png");
        main.get().findViewById(R.id.btnChangeScanner).performClick();
        // Only the SearchActivity intent is checked; that screen is not launched.
        assertEquals(SearchActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        Intent toViewer = savedAndShown(scan(main.get()));
        // The viewer intent carries the saved file paths in "params.ORG_PATH", one per page.
        String[] pages = toViewer.getStringArrayExtra("params.ORG_PATH");
        assertEquals(1, pages.length);

        // the page as the scanner sent it, in Pictures/ij, at the card size the scan asked for (300 dpi)
        File page = new File(pages[0]);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ij"),
                page.getParentFile());
        // The name must be eight digits, an underscore, five digits and then _001.jpg; for example
        // 12345678_12345_001.jpg passes.
        assertTrue(page.getName(), page.getName().matches("\\d{8}_\\d{5}_001\\.jpg"));
        assertArrayEquals(printer.scannedPages().get(0), Files.readAllBytes(page.toPath()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size into bounds and decodes no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page.getPath(), bounds);
        assertEquals(1074, bounds.outWidth);
        assertEquals(649, bounds.outHeight);
        // The query has no selection, so the count of one means the scan added exactly this row.
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_data", "mime_type" }, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(page.getPath(), row.getString(0));
            assertEquals("image/jpeg", row.getString(1));
        }
        // bounds is reused with inJustDecodeBounds still set, so only the thumbnail's width of 100
        // is read.
        BitmapFactory.decodeFile(AppConstants.THUMBNAIL_DIR + "/" + MediaUtils.getThumbnailPath(page.getPath(), false),
                bounds);
        assertEquals(100, bounds.outWidth);

        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, toViewer).setup().get();
        // The viewer opened from the intent shows exactly one item in its gallery.
        assertEquals(1, ((Gallery) viewer.findViewById(R.id.scan_result)).getCount());
    }

    /** Presses OK on the saved dialog; the scanning screen closes and asks for the viewer, given here. */
    private Intent savedAndShown(ActivityController<IJScanningActivity> scanning) throws InterruptedException {
        // The expected text is the saved message, a newline and the image folder in parentheses;
        // dialog needs an exact match.
        dialog(app.getString(R.string.n24_18_msg_scan_saved) + "\n(" + AppConstants.IMAGE_DIR + ")")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click before finishing and the
        // viewer intent are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanning.get().isFinishing());
        Intent toViewer = shadowOf(scanning.get()).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), toViewer.getComponent().getClassName());
        // Driving the screen down to destroy runs its teardown before the test goes on.
        scanning.pause().stop().destroy();
        return toViewer;
    }

    @Test
    public void cancelInTheMiddleOfAFeederDocument_asksToCheckTheScanner_andKeepsThePagesScanned() throws Exception {
        set("scan.feeder", "adf");
        set("scan.source", "adf");
        registerPrinter(printer);
        ActivityController<IJScanningActivity> scanning = scan(scanSettings().get());
        // the feeder holds two sheets: the first is sent, the second is still being prepared
        waitFor(() -> printer.scannedPages().size() == 1, 30000);
        scanning.get().findViewById(R.id.btn_cancel).performClick();

        // Confirming the cancel check leads straight to the saved dialog for the pages already
        // received.
        dialog(app.getString(R.string.n24_10_msg_scan_cancel_chk)).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        String[] pages = savedAndShown(scanning).getStringArrayExtra("params.ORG_PATH");
        // Still one page, so the second sheet was never sent.
        assertEquals(1, printer.scannedPages().size());
        assertEquals(1, pages.length);
        assertArrayEquals(printer.scannedPages().get(0), Files.readAllBytes(new File(pages[0]).toPath()));
    }

    @Test
    public void cancelAfterAPlatenPage_offersScanMoreAndDone_andScanMoreAddsTheNextPage() throws Exception {
        // the scanner takes its time over STOP after the page, and Cancel is pressed meanwhile
        set("scan.stop.ms", "1500");
        registerPrinter(printer);
        ActivityController<IJScanningActivity> scanning = scan(scanSettings().get());
        IJScanningActivity screen = scanning.get();
        waitFor(() -> printer.scannedPages().size() == 1, 30000);
        screen.findViewById(R.id.btn_cancel).performClick();

        View more = screen.findViewById(R.id.scan_continue);
        // Scan more and Done appear together, with the more-scan message, within 20000 ms.
        waitFor(() -> more.getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scan_done).getVisibility());
        assertEquals(app.getString(R.string.n25_2_msg_more_scan),
                ((TextView) screen.findViewById(R.id.scanning_msg)).getText().toString());
        StartAppTest.screenshot(screen, "scan-more.png");

        // Scan more scans the next page, and the saved dialog then follows without another press.
        more.performClick();
        String[] pages = savedAndShown(scanning).getStringArrayExtra("params.ORG_PATH");
        assertEquals(2, printer.scannedPages().size());
        assertEquals(2, pages.length);
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(printer.scannedPages().get(i), Files.readAllBytes(new File(pages[i]).toPath()));
        }
    }

    @Test
    public void anUnreachableBusyOrFailingScanner_showsItsMessage_andOkClosesTheScreen() throws Exception {
        registerPrinter(printer);
        ScannerMainActivity main = scanSettings().get();
        // All three failures reuse the same settings screen; each attempt builds a new scanning
        // screen.
        printer.setUnreachable(true);
        scanFails(main, R.string.n24_13_msg_cant_comm_scan);
        // Reachability is restored so that only the busy error applies next.
        printer.setUnreachable(false);

        printer.setScanError(StandInPrinter.ScanError.BUSY);
        scanFails(main, R.string.n24_11_msg_busy_chk);

        set("scan.feeder", "adf");
        set("scan.source", "adf");
        printer.setScanError(StandInPrinter.ScanError.ADF);
        scanFails(main, R.string.n24_12_msg_err_chk_printer);
        // None of the three attempts received a page.
        assertTrue(printer.scannedPages().isEmpty());
    }

    /**
     * Scans once, expects the given message, and checks that OK finishes the scanning screen.
     */
    private void scanFails(ScannerMainActivity main, int message) throws InterruptedException {
        ActivityController<IJScanningActivity> scanning = scan(main);
        dialog(app.getString(message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanning.get().isFinishing());
        scanning.pause().stop().destroy();
    }

    @Test
    public void anImageCaptureIntoAFolderThatIsNotThere_showsTheAppError_andReturnsNoImage() throws Exception {
        registerPrinter(printer);
        // The test never creates the "gone" folder.
        File output = new File(Environment.getExternalStorageDirectory(), "gone/capture.jpg");
        // The capture request goes straight to the scanning screen with a file URI output and the
        // share flag, skipping the menus.
        Intent capture = new Intent(app, IJScanningActivity.class).setAction(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra("params.FLG_SHARE", true).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        ActivityController<IJScanningActivity> scanning =
                Robolectric.buildActivity(IJScanningActivity.class, capture).setup();
        dialog(app.getString(R.string.n17_11_msg_app_error)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanning.get().isFinishing());
        // No file was written at the requested output.
        assertFalse(output.exists());
        scanning.pause().stop().destroy();
    }

    @Test
    public void aProtocol2Scanner_scansThroughTheChmpSocket() throws Exception {
        set("command.sets", "IVEC,CHMP");
        registerPrinter(printer);
        assertEquals(2, ((PrinterSettings) new PrinterManager(app).getCurrentPrinter()).getProtocolScanning());
        // Runs the whole default flow and checks the first page byte for byte.
        String[] pages = savedAndShown(scan(scanSettings().get())).getStringArrayExtra("params.ORG_PATH");
        assertArrayEquals(printer.scannedPages().get(0), Files.readAllBytes(new File(pages[0]).toPath()));
    }
}

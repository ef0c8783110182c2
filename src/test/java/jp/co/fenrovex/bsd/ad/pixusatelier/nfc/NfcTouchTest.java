/*
 * Drives NFC touches on the photo selection, viewer and scanner screens against a StandInPrinter
 * and checks which screen each touch opens, what is written to the tag, how the printer gets
 * stored and which error dialogs appear. Each touch goes through touch(), which replays the
 * foreground-dispatch intent and idles the main looper. nextScreen and waitFor then poll until the
 * connection work on background threads has posted its result. setUp clears the static state that
 * outlives a test (processing flag, NFC gate, saved printer) and sets up the Wi-Fi connection, and
 * tearDown waits out lingering connection threads, so no test depends on the one before. The image
 * and polling helpers come from PhotoPrintTest.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingFlag;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingGate;
import jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SearchActivityTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJPrintSettingActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJPrintingActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJScanSettingActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJScanningActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ImageSelectActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ScannerMainActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.connect.ConnectThread;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import stubs.printer.NfcTag;
import stubs.printer.StandInPrinter;

/** Touching the phone to the stand-in printer's NFC tag on the photo print, viewer and scan screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcTag.class)
public class NfcTouchTest {

    /**
     * The Robolectric application, used for system services, strings and the printer store
     * throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started and reset in setUp for each test; tests that change one of its settings set it back
     * before they end.
     */
    private StandInPrinter printer;

    @Before
    public void setUp() throws Exception {
        // The image helpers write into external storage, which needs the mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Hardware, system feature and enabled state are all set so that
        // NfcAdapter.getDefaultAdapter gives an enabled adapter, whose foreground-dispatch intent
        // touch() later fires.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        printer = StandInPrinter.start();
        printer.reset();
        // Wi-Fi is on, on the test network that stubs/network/testnet.sh sets up
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // The connection info carries the local address that SearchActivityTest.localAddress
        // reports, with Wi-Fi marked as enabled.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(SearchActivityTest.localAddress());
        shadowOf(wifi).setConnectionInfo(info);
        PrinterStore store = new PrinterStore(app);
        // Removes any printer an earlier test registered, so every test starts with none saved;
        // the scan tests rely on this to get the search screen first.
        if (store.getPrinter() != null) {
            store.removePrinter(store.getPrinter());
        }
        // the processing flag and the NFC gate are static, and outlive a test
        ProcessingFlag.end();
        // Leaving the gate lets the first touch of this test enter it, even when an earlier test
        // ended with it entered.
        ProcessingGate.leave();
    }

    /** A hand-over still running finishes within the test: its end, posted to the main looper, frees the next one. */
    @After
    public void tearDown() throws Exception {
        // Thread.getAllStackTraces lists the live threads; waitFor also idles the main looper on
        // each poll, so the end a thread posts there can run. This fails with the timeout error if
        // such a thread is still alive after 45 s.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ConnectThread
                || t.getClass().getName().endsWith("PrintFlowHelper$TimeoutThread")));
    }

    @Test
    public void photoPrint_touchOpensPrintSettingsWithTheTemporaryPrinter_andRegistersItOnReturn() throws Exception {
        ActivityController<ImageSelectActivity> select = photoScreenWithOneImageChosen();

        touch(NfcTag.touch(0, 2));
        Intent next = nextScreen(select.get());
        assertEquals(IJPrintSettingActivity.class.getName(), next.getComponent().getClassName());
        // Each flag is read with default false, so every assertion needs the extra present and
        // true.
        assertTrue(next.getBooleanExtra("params.FLG_NFC", false));
        assertTrue(next.getBooleanExtra("params.PARAMS_FLG_USE_TEMP_SETTINGS", false));
        assertTrue(next.getBooleanExtra("params.FLG_ACTIVENFC", false));
        assertTrue(next.getBooleanExtra("params.FLG_KEYMIS", false));
        // the app wrote its mode record to the tag and keeps the printer as the temporary one
        NdefRecord mode = NfcTag.written().get(0).getRecords()[0];
        // The mode record is the first record of the first message written to the tag, found by
        // its ASCII id; its payload is compared as a whole array.
        assertEquals("IJ_NFC_MODE", new String(mode.getId(), StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[] {1, 0, 1, 1, 0}, mode.getPayload());
        PrinterStore store = new PrinterStore(app);
        // selectPrinter(true) gives the temporary printer, while getPrinter gives the registered
        // one, which must still be empty here.
        PrinterSettings temp = store.selectPrinter(true);
        assertEquals(printer.setting("mac"), temp.getMacAddress());
        assertEquals("127.0.0.1", temp.getIpAddress());
        assertNull(store.getPrinter());

        // the print settings screen works on the temporary printer
        ActivityController<IJPrintSettingActivity> setting = Robolectric.buildActivity(IJPrintSettingActivity.class, next)
                .setup();
        assertEquals(View.VISIBLE, setting.get().findViewById(R.id.printBtnArea).getVisibility());
        // The settings screen is taken through pause, stop and destroy before the photo screen
        // resumes.
        setting.pause().stop().destroy();

        // back on the photo screen, the printer is registered and selected
        select.pause().resume();
        waitFor(() -> new PrinterStore(app).getPrinter() != null);
        assertEquals(printer.setting("mac"), new PrinterStore(app).getPrinter().getMacAddress());
    }

    @Test
    public void photoPrint_withAnotherPrinterSaved_theRegisterQuestionIsWithdrawnWhenTheScreenPauses() throws Exception {
        // the printer saved before has another MAC
        String mac = printer.setting("mac");
        printer.set("mac", "02:00:5e:a7:e1:99");
        PhotoPrintTest.registerPrinter(printer);
        printer.set("mac", mac);
        ActivityController<ImageSelectActivity> select = photoScreenWithOneImageChosen();
        touch(NfcTag.touch(0, 2));
        nextScreen(select.get());

        // The resume brings up the register question; the wait compares against its exact message.
        select.pause().resume();
        waitFor(() -> app.getString(R.string.n69_21_register_printer_msg).equals(message(shownDialog())));
        // A pause alone, before stop or destroy, must withdraw the dialog.
        select.pause();
        assertNull(shownDialog());
        select.stop().destroy();
    }

    @Test
    public void photoPrint_leftMidPrint_handsThePrinterBackAndTurnsWifiOffAgain() throws Exception {
        // Wi-Fi is off: the touch turns it on and joins the printer's own access point
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        // The scan list holds a single entry, the printer's own access point with its direct SSID
        // and MAC, a WPA2 network at -40 dBm on 2462 MHz.
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance(printer.setting("direct.ssid"),
                printer.setting("mac"), "[WPA2-PSK-CCMP][ESS]", -40, 2462)));
        ActivityController<ImageSelectActivity> select = photoScreenWithOneImageChosen();
        touch(NfcTag.touch(0, 2));
        Intent next = nextScreen(select.get());
        IJPrintSettingActivity setting = Robolectric.buildActivity(IJPrintSettingActivity.class, next).setup().get();
        setting.findViewById(R.id.btn_print).performClick();
        // The print button starts the printing screen asynchronously; startPrinting then builds
        // that screen with a bound PrintService.
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
        ActivityController<IJPrintingActivity> printing = PhotoPrintTest.startPrinting(setting);
        TextView info = printing.get().findViewById(R.id.textInfo);
        waitFor(() -> info.getText().toString().equals(app.getString(R.string.n16_1_printing)));
        // Taken once printing is under way, so the later check counts only what leaving the screen
        // sends.
        int keepAlives = printer.keepAlives();

        // the user leaves the printing screen: it ends, reaches the printer once more and restores Wi-Fi
        printing.pause();
        assertTrue(printing.get().isFinishing());
        // The toast, keep-alive and Wi-Fi checks follow only once the gate has been left.
        waitFor(() -> !ProcessingGate.isEntered());
        assertEquals(app.getString(R.string.n17_14_printing_interrupt), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_msg)).getText().toString());
        // the printing screen asks ConnectThread for no handover-off: the printer gets one keep-alive only
        assertEquals(keepAlives + 1, printer.keepAlives());
        assertTrue(printer.commands().stream().noneMatch(c -> c.contains("handover")));
        // Wi-Fi is off again, as it was before the touch.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void viewer_touchOpensPrintSettingsWithTheViewedImage() throws Exception {
        File image = writeImage();
        // The viewer gets the image path as a one-element array; the print settings screen must
        // get the same file in IMAGE_DATA.
        Intent view = new Intent(app, ViewerActivity.class).putExtra("params.ORG_PATH", new String[] {image.getPath()})
                .putExtra("params.FLG_FUNCTION", 0).putExtra("params.FLG_PRINT_TARGET", 0);
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, view).setup();
        touch(NfcTag.touch(0, 2));
        Intent next = nextScreen(viewer.get());
        assertEquals(IJPrintSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("params.FLG_NFC", false));
        ArrayList<ImageData> images = next.getParcelableArrayListExtra("params.IMAGE_DATA");
        assertEquals(image.getPath(), images.get(0).getSourceUri().getPath());
    }

    @Test
    public void scan_touchOpensScanSettings_andOnceThePrinterIsChosen_theScanningScreen() throws Exception {
        ActivityController<ScannerMainActivity> scan = Robolectric.buildActivity(ScannerMainActivity.class).setup();
        shadowOf(scan.get()).getNextStartedActivity(); // no printer yet: the search screen
        touch(NfcTag.touch(16, 1));
        Intent next = nextScreen(scan.get());
        assertEquals(IJScanSettingActivity.class.getName(), next.getComponent().getClassName());
        // Read with default true, so this holds only when the extra is present and false.
        assertFalse(next.getBooleanExtra("params.FLG_ACTIVENFC", true));
        // the scan settings screen works on the temporary printer and offers the scan at once
        ActivityController<IJScanSettingActivity> settings = Robolectric.buildActivity(IJScanSettingActivity.class,
                next).setup();
        // On the temporary printer the scan button goes straight to the scanning screen.
        settings.get().findViewById(R.id.btnScan).performClick();
        Intent scanning = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(IJScanningActivity.class.getName(), scanning.getComponent().getClassName());
        assertTrue(scanning.getBooleanExtra("params.FLG_NFC", false));
        settings.pause().stop().destroy();

        // back on the scan screen the printer is registered; touched again, it scans straight away
        scan.pause().resume();
        waitFor(() -> new PrinterStore(app).getPrinter() != null);
        // With the printer now registered, the second touch skips the settings screen.
        touch(NfcTag.touch(16, 1));
        assertEquals(IJScanningActivity.class.getName(), nextScreen(scan.get()).getComponent().getClassName());
    }

    @Test
    public void errors_busyApp_tagPulledAway_printerUnreachable() throws Exception {
        ActivityController<ScannerMainActivity> scan = Robolectric.buildActivity(ScannerMainActivity.class).setup();
        shadowOf(scan.get()).getNextStartedActivity();
        // Holding the processing flag makes the touch show the in-use dialog; the flag is released
        // only after that dialog is dismissed.
        ProcessingFlag.tryBegin();
        touch(NfcTag.touch(16, 1));
        assertEquals(app.getString(R.string.n17_10_msg_used), message(shownDialog()));
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProcessingFlag.end();

        // The tag is obtained and then pulled away before it reaches the screen, so the app cannot
        // talk to it and writes nothing.
        Tag lifted = NfcTag.touch(16, 1);
        NfcTag.pullAway();
        touch(lifted);
        waitFor(() -> app.getString(R.string.n69_7_failed_nfc_connect).equals(message(shownDialog())));
        assertTrue(NfcTag.written().isEmpty());
        shownDialog().dismiss();

        // The tag still answers but the printer does not, which gives the connect-failure dialog
        // and starts no screen.
        printer.setUnreachable(true);
        touch(NfcTag.touch(0, 1));
        waitFor(() -> app.getString(R.string.n69_6_failed_connect).equals(message(shownDialog())));
        assertNull(shadowOf(scan.get()).getNextStartedActivity());
    }

    @Test
    public void unsupportedModel_opensNothing_andHandsThePrinterBack() throws Exception {
        // Changed inside try and set back to 1 in finally, so the value does not outlive this test
        // even when an assertion fails.
        printer.set("device.pdr", "0");
        try {
            ActivityController<ScannerMainActivity> scan = Robolectric.buildActivity(ScannerMainActivity.class)
                    .setup();
            shadowOf(scan.get()).getNextStartedActivity();
            touch(NfcTag.touch(0, 2));
            // A handover command on the printer shows the app reached it and gave it back; the
            // extra idle lets anything posted afterwards run before the check that no screen
            // opened.
            waitFor(() -> printer.commands().stream().anyMatch(c -> c.contains("handover")));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(scan.get()).getNextStartedActivity());
        } finally {
            printer.set("device.pdr", "1");
        }
    }

    /** What the phone's NFC service does on a touch while a screen has foreground dispatch on. */
    private void touch(Tag tag) throws Exception {
        // The tag travels as EXTRA_TAG, the extra Android's NFC service uses for it.
        Intent discovered = new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag);
        // ShadowNfcAdapter.getIntent gives the PendingIntent the screen passed to
        // enableForegroundDispatch; sending it delivers the tag to that screen, and the idle runs
        // the delivery on the main looper.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent().send(app, 0, discovered);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photo print screen with one image in its folder, chosen. */
    private static ActivityController<ImageSelectActivity> photoScreenWithOneImageChosen() throws Exception {
        // Writes IMG.jpg, polls until the grid lists exactly that one image, then taps cell 0 with
        // the view the adapter builds for it.
        writeImage();
        ActivityController<ImageSelectActivity> select = Robolectric.buildActivity(ImageSelectActivity.class).setup();
        GridView grid = select.get().findViewById(R.id.imgS_GridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.getOnItemClickListener().onItemClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        return select;
    }

    private static File writeImage() throws Exception {
        // A 32×24 bitmap saved as JPEG at quality 90, always under the same name, so each call
        // overwrites the previous file.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        File file = new File(Environment.getExternalStorageDirectory(), "IMG.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String message(AlertDialog dialog) {
        // A null dialog gives null, so the waitFor conditions can compare against a message before
        // any dialog has appeared.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The screen that the given one started, once the connection is through. */
    private static Intent nextScreen(Activity from) throws InterruptedException {
        // Peeking leaves the intent in place until it is there; getNextStartedActivity then takes
        // it, so a later call sees only screens started afterwards.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static AlertDialog shownDialog() {
        // Only a dialog still showing counts; a dismissed one gives null.
        return (AlertDialog) PhotoPrintTest.shownDialog();
    }

    /** Runs the main looper until the condition holds, for at most 45 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with an AssertionError once 45000 ms pass without the condition holding.
        PhotoPrintTest.waitFor(condition, 45000);
    }
}

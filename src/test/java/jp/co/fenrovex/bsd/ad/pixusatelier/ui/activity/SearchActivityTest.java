/*
 * Tests the printer search screen against StandInPrinter on a local test interface, with Wi-Fi
 * Direct peer discovery made to fail so only network results appear. setUp gives the Wi-Fi
 * connection info the interface address from localAddress and registers a SearchService binder for
 * bindService. Each test opens the search through openSearchAndTapThePrinter, which waits for the
 * printer's row, runs a hook and taps the row; the test then checks dialogs or what PrinterStore
 * holds. tearDown destroys the screen, waits for its search thread to end, removes any stored
 * printer and restores the model code.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.search.SearchService;
import stubs.printer.StandInPrinter;

/** Finding and registering a printer on the printer search screen, against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchActivityTest.ShadowNoWifiDirect.class)
public class SearchActivityTest {
    /** This machine has no Wi-Fi Direct: peer discovery fails as unsupported (Robolectric's shadow lacks it). */
    @Implements(WifiP2pManager.class)
    public static class ShadowNoWifiDirect extends ShadowWifiP2pManager {
        /**
         * The failure is posted to the main looper, so it arrives as a later callback, and runs
         * when waitFor idles the looper.
         */
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(WifiP2pManager.P2P_UNSUPPORTED));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInPrinter printer;
    /**
     * Read in setUp so tearDown can restore it after a test changes device.pdr.
     */
    private String modelCode;
    /**
     * Kept so tearDown can pause, stop and destroy the search screen; null when a test never
     * opened one.
     */
    private ActivityController<SearchActivity> screen;

    @Before
    public void setUp() throws Exception {
        printer = StandInPrinter.start();
        printer.reset();
        modelCode = printer.setting("device.pdr");
        // Wi-Fi is on, on the test network: the search broadcasts there and nothing leaves the machine
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Without the atelier0 interface localAddress throws an AssertionError, so setUp fails
        // before any test runs.
        shadowOf(info).setInetAddress(localAddress());
        shadowOf(wifi).setConnectionInfo(info);
        // what the system does on bindService: hand the screen the search service's binder
        SearchService service = Robolectric.setupService(SearchService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SearchService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        // the screen's search, the stored printer and the app's cached current printer outlive a test otherwise
        if (screen != null) {
            screen.pause().stop().destroy();
            // Polls until no thread's class name ends in SearchActivity$PrinterSearchThread, so a
            // search still running does not reach into the next test.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().endsWith("SearchActivity$PrinterSearchThread")));
        }
        PrinterStore store = new PrinterStore(app);
        if (store.getPrinter() != null) {
            store.removePrinter(store.getPrinter());
        }
        // Restores the model code that aModelLeftToTheOtherApp changes to 0.
        printer.set("device.pdr", modelCode);
    }

    @AfterClass
    public static void stopPrinter() {
        StandInPrinter.stop();
    }

    @Test
    public void findsTheStandInPrinter_andTappingItRegistersIt() {
        // a new user opens the scan screen: with no printer yet it opens the search screen
        ActivityController<ScannerMainActivity> scan = Robolectric.buildActivity(ScannerMainActivity.class).setup();
        Intent toSearch = shadowOf(scan.get()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), toSearch.getComponent().getClassName());
        openSearchAndTapThePrinter(toSearch, () -> { });
        waitFor(() -> screen.get().isFinishing());
        // Pause, then resume; afterwards the scanner screen must show the registered model's name.
        scan.pause().resume();
        assertEquals(printer.setting("model"), ((TextView) scan.get().findViewById(R.id.scannerName)).getText().toString());
        scan.pause().stop().destroy();

        PrinterSettings stored = (PrinterSettings) new PrinterStore(app).getPrinter(printer.setting("mac"));
        assertEquals("127.0.0.1", stored.getIpAddress());
        assertEquals(printer.setting("model"), stored.getModelName());
        // Must equal the printer's comma-separated papersizes setting parsed to integers and
        // sorted; a setting of 4,1 would give [1, 4].
        assertEquals(Arrays.stream(printer.setting("papersizes").split(",")).map(Integer::valueOf).sorted()
                .collect(Collectors.toList()), stored.getSupportedPaperSizes());
        // the printer's configuration checked against its media: A4 plain paper, which has no borderless printing
        PrintSettings photo = stored.getImgSettings();
        assertEquals(4, photo.getPaperSize());
        assertEquals(1, photo.getMediaType());
        assertEquals(1, photo.getBorderType());
        // The same settings come back without a MAC, so the registered printer is also the current
        // one.
        assertEquals(stored, new PrinterStore(app).getPrinter());
    }

    @Test
    public void aModelLeftToTheOtherApp_isNotRegistered() {
        // With device.pdr set to 0 the tap must end in the n22_15_msg_no_share dialog, with
        // nothing stored and the screen still open.
        printer.set("device.pdr", "0");
        openSearchAndTapThePrinter();
        // the other app is neither installed nor installable here
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.n22_15_msg_no_share).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertFalse(screen.get().isFinishing());
        assertNull(new PrinterStore(app).getPrinter());
    }

    @Test
    public void aPrinterThatRefusesTheStatusSession_offersRetry() {
        // Sessions are refused only after the row is listed, so the search itself succeeds and
        // only the session started by the tap fails.
        openSearchAndTapThePrinter(new Intent(app, SearchActivity.class), () -> printer.setSessionsRefused(true));
        String failed = app.getString(R.string.n212_9_get_printer_info_error_failed);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertNull(new PrinterStore(app).getPrinter());

        // With sessions allowed again, the positive button retries; registration then succeeds and
        // the screen finishes.
        printer.setSessionsRefused(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.get().isFinishing());
        assertEquals("127.0.0.1", new PrinterStore(app).getPrinter().getIpAddress());
    }

    @Test
    public void aWifiAddressThatNoInterfaceHolds_stillFindsThePrinter() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // An address on no local interface: the search must still find the printer, at the
        // loopback address.
        shadowOf(info).setInetAddress(InetAddress.getByName("10.254.0.77"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        openSearchAndTapThePrinter();
        waitFor(() -> screen.get().isFinishing());
        assertEquals("127.0.0.1", new PrinterStore(app).getPrinter().getIpAddress());
    }

    private void openSearchAndTapThePrinter() {
        openSearchAndTapThePrinter(new Intent(app, SearchActivity.class), () -> { });
    }

    /** Opens the search screen, waits for the stand-in printer's row, runs beforeTap and taps the row. */
    private void openSearchAndTapThePrinter(Intent intent, Runnable beforeTap) {
        // setup() takes the screen through create, start and resume, which begins the search.
        screen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        ListView list = screen.get().findViewById(R.id.search_printer_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        TextView row = list.getChildAt(0).findViewById(R.id.printer_search_list_item_name);
        // The first row must show the model and then the address in parentheses; only that row is
        // tapped.
        assertEquals(printer.setting("model") + " (127.0.0.1)", row.getText().toString());
        // The hook runs after the row is listed and just before the tap.
        beforeTap.run();
        shadowOf(list).performItemClick(0);
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met during the last idle still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interruption becomes an AssertionError, so the helper need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    /** The phone's address on the test Wi-Fi network that stubs/network/testnet.sh sets up. */
    public static Inet4Address localAddress() throws Exception {
        NetworkInterface ni = NetworkInterface.getByName("atelier0");
        if (ni != null) {
            for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                // The first IPv4 address on atelier0 that has a broadcast address, the one a
                // search can broadcast from.
                if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
                    return (Inet4Address) address.getAddress();
                }
            }
        }
        throw new AssertionError("no test network: run stubs/network/testnet.sh as root");
    }
}

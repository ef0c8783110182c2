package stubs.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.net.Uri;

import app.device.DeviceInfo;
import app.device.DeviceSearcher;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterProfile;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SNMPSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.UdpSearch;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintDataSource;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob2;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintListener;

/** The stand-in printer as the app's own search, capability and print classes see it. */
@RunWith(RobolectricTestRunner.class)
public class StandInPrinterTest {
    private StandInPrinter printer;

    @Before
    public void start() {
        printer = StandInPrinter.start();
        printer.reset();
    }

    @AfterClass
    public static void stop() {
        StandInPrinter.stop();
    }

    @Test
    public void searchesFindItAndItsCapabilitiesParse() {
        PrinterProfile found = (PrinterProfile) search(new UdpSearch("127.0.0.1"));
        assertEquals("127.0.0.1", found.getIpAddress());
        assertTrue(found.getMacAddress().equalsIgnoreCase(printer.setting("mac")));
        assertEquals(printer.setting("model"), found.getModelName());
        assertEquals(0, found.refreshCapabilities());
        List<Integer> sizes = new ArrayList<>(printer.settings.numbers("papersizes"));
        Collections.sort(sizes);
        assertEquals(sizes, found.getSupportedPaperSizes());

        DeviceInfo bySnmp = search(new SNMPSearch("127.0.0.1"));
        assertEquals("127.0.0.1", bySnmp.getIpAddress());
        assertTrue(bySnmp.getMacAddress().equalsIgnoreCase(printer.setting("mac")));
    }

    @Test
    public void aPrintJobArrivesByteForByte() throws Exception {
        PrinterProfile profile = (PrinterProfile) search(new UdpSearch("127.0.0.1"));
        assertEquals(0, profile.refreshCapabilities());
        File image = File.createTempFile("page", ".jpg");
        byte[] bytes = ScanImages.page(300, 200, false, 1, "", 0.8f);
        Files.write(image.toPath(), bytes);
        PrintSettings settings = new PrintSettings();
        settings.setCopies(1);
        settings.setPaperSize(4);
        settings.setMediaType(1);
        settings.setBorderType(1);
        settings.setColorMode(1);
        settings.setDuplexMode(1);
        PrintJob2 job = new PrintJobFactory(RuntimeEnvironment.getApplication()).createJob(profile, settings,
                new ArrayList<>(Arrays.asList(new PrintDataSource(Uri.fromFile(image).toString()))));
        final int[] state = { 0 };
        job.start(new PrintListener() {
            @Override
            public void onStatusChanged(int newState) {
                state[0] = newState;
            }

            @Override
            public void onPageDone(int pageNum) {
            }
        });
        for (int i = 0; i < 300 && state[0] != 3 && state[0] != 7; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, state[0]);
        assertEquals(1, printer.printJobs().size());
        assertArrayEquals(bytes, printer.printJobs().get(0).pages().get(0));
    }

    private static DeviceInfo search(DeviceSearcher searcher) {
        final List<DeviceInfo> found = new ArrayList<>();
        searcher.startSearch(new DeviceSearcher.SearchCallback() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                found.add(deviceInfo);
            }

            @Override
            public void onSearchStatus(int searchStatus) {
            }
        });
        assertEquals(1, found.size());
        return found.get(0);
    }
}

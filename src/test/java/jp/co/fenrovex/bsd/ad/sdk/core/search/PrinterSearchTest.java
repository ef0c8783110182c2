/*
 * Checks that printer searches drop devices that don't match, using the StandInPrinter reached at
 * 127.0.0.1. One test filters a search on a MAC address the printer doesn't have and expects
 * build() to give null within the 3000 timeout. The other replaces the printer's manufacturer or
 * command.sets setting in turn and expects a UDP search to list nothing. Each test starts and
 * resets the printer, and the class stops it once after all tests.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceInfo;
import app.device.DeviceSearcher;
import stubs.printer.StandInPrinter;

/** What the printer searches let through, against the stand-in printer at its address. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {
    private StandInPrinter printer;

    @Before
    public void start() {
        printer = StandInPrinter.start();
        // Reset so settings changed by an earlier test don't carry into this one.
        printer.reset();
    }

    @AfterClass
    public static void stop() {
        // Static as @AfterClass requires, so the printer is stopped once for the class rather than
        // per test.
        StandInPrinter.stop();
    }

    @Test
    public void aSearchForAnotherPrintersMacFindsNothing() {
        assertNull(new SearchBuilder().addFilter("02:00:5e:a7:e1:99").addSearcher(new UdpSearch("127.0.0.1"))
                .setTimeout(3000).build());
    }

    @Test
    public void aPrinterWhoseIdentityLacksTheMakerOrIvecIsNotListed() {
        String[][] identities = { { "manufacturer", "Other" }, { "command.sets", "BJL,BJRaster3" } };
        for (String[] change : identities) {
            // Kept so the finally block can put the setting back even if the assertion fails,
            // before the next identity is tried.
            String kept = printer.setting(change[0]);
            printer.set(change[0], change[1]);
            try {
                // The setting name is the failure message, so a failure shows which identity
                // change let the printer through.
                assertEquals(change[0], 0, found(new UdpSearch("127.0.0.1")).size());
            } finally {
                printer.set(change[0], kept);
            }
        }
    }

    /**
     * Gathers every device passed to onDeviceFound and returns the list as it stands once
     * startSearch returns.
     */
    private static List<DeviceInfo> found(DeviceSearcher searcher) {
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
        return found;
    }
}

/*
 * Checks that runSearch searches only with the searchers set for the current run. Each of two runs
 * registers a new counting searcher under key 2, schedules a cancel 700 ms ahead on another
 * thread, then runs the search. Two startSearch calls are expected in all. A searcher kept from
 * run one would also be called in run two, making three.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.search;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceInfo;
import app.device.DeviceSearcher;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchManager;

@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {

    @Test
    public void eachRunSearchesWithTheSearchersSetForIt_notAlsoWithThoseOfEarlierRuns() {
        final SearchService service = Robolectric.setupService(SearchService.class);
        // Atomic because the count is read on the test thread while startSearch may be called on
        // another.
        final AtomicInteger passes = new AtomicInteger();
        ScheduledExecutorService canceller = Executors.newSingleThreadScheduledExecutor();
        // as the search screen does on every resume: set the searcher of each method, run, and cancel on leaving
        for (int run = 0; run < 2; run++) {
            service.setListener(2, new DeviceSearcher() {
                @Override
                public int startSearch(SearchCallback callback) {
                    passes.incrementAndGet();
                    // Reports no device, so only the number of calls is measured.
                    return 0;
                }

                @Override
                public int stopSearch() {
                    return 0;
                }
            });
            // Scheduled before runSearch is entered, so the cancel comes from the executor thread
            // while the run is under way.
            canceller.schedule(service::cancel, 700, TimeUnit.MILLISECONDS);
            service.runSearch(new SearchManager.SearchCallback() {
                @Override
                public void onStatus(int result) {
                }

                @Override
                public void onPrinterFound(DeviceInfo device) {
                }
            });
        }
        canceller.shutdown();
        assertEquals(2, passes.get());
    }
}

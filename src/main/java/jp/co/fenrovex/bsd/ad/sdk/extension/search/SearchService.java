package jp.co.fenrovex.bsd.ad.sdk.extension.search;

import app.device.DeviceSearcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.WakeLockHolder;

/**
 * Service that runs the device search through a SearchManager
 * and hands out a local binder to its clients.
 */
public class SearchService extends Service {

    /**
     * Static, so the flag and lock are shared by every instance of the service. Only one runSearch
     * can be active at a time across all of them.
     */
    private static boolean searching = false;
    private static final Object lock = new Object();

    private final IBinder binder = new LocalBinder();
    private SearchManager searcher = new SearchManager();

    /**
     * Class for providing binding object.
     * This is the local binder returned by {@link SearchService#onBind(Intent)}
     */
    public class LocalBinder extends Binder {

        /**
         * Returns this service instance.
         *
         * @return this service instance.
         */
        public SearchService getService() {
            return SearchService.this;
        }
    }

    /**
     * Does nothing unless a runSearch call is in progress.
     */
    public void cancel() {
        synchronized (lock) {
            if (searching == false) {
                return;
            }
        }
        searcher.stop();
    }

    public void setListener(int printerType, DeviceSearcher listener) {
        searcher.addSearcher(printerType, listener);
    }

    /**
     * Runs the search until complete or cancelled.
     *
     * @param callback an object for receiving "onDeviceFound" callback
     */
    public void runSearch(SearchManager.SearchCallback callback) {
        // A second caller returns at once while a search is running. It does not wait for that
        // search.
        synchronized (lock) {
            if (searching) {
                return;
            }
            searching = true;
        }
        // The wake lock is held for the whole polling loop. It is released before the flag is
        // cleared.
        WakeLockHolder wakeLockHolder = new WakeLockHolder();
        wakeLockHolder.acquire(this, "search");
        searcher.start(callback);
        // Blocks the caller until the manager stops running, checking every 500 ms.
        while (searcher.isRunning()) {
            NetUtils.sleepMillis(500);
        }
        wakeLockHolder.release();
        synchronized (lock) {
            searching = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

/*
 * Runs at most one scan job at a time inside a bound service and reports its progress through
 * local broadcasts. Clients bind, take the service from ScanBinder and call startScan, which
 * resets the shared state, resolves the printer's address, builds the job through JobFactory and
 * starts it with a callback. The callback writes status and error and collects each finished page,
 * and the getters read that same state. cancel sets a flag that startScan checks twice and
 * forwards the request to the job once it exists.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes;
import jp.co.fenrovex.bsd.ad.sdk.extension.job.JobFactory;
import jp.co.fenrovex.bsd.ad.sdk.extension.job.scan.JobCallback;
import jp.co.fenrovex.bsd.ad.sdk.extension.job.scan.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;

public class ScanService extends Service {
    public class ScanBinder extends Binder {
        public ScanService getService() {
            return ScanService.this;
        }
    }

    private final IBinder binder = new ScanBinder();
    /**
     * Claimed by startScan's compareAndSet. A second call while it is true returns -1 without
     * touching any state.
     */
    private AtomicBoolean running = new AtomicBoolean();

    // Scanの進捗状況
    private int status;
    // Scanの進捗状況（エラー時）
    private int error;
    // キャンセルフラグ
    private volatile boolean cancelled;
    // スキャン済みファイルのパス
    private List<String> scannedFiles;
    // IP解決フラグ
    private boolean ipResolved;
    private LocalBroadcastManager broadcastManager;
    private PrintJob job;

    /**
     * Sends both codes together in one intent. broadcastManager is set only in startScan, so this
     * is called only after that assignment.
     */
    private void broadcastStatus() {
        Intent intent = new Intent("action.scan_service.notify_status");
        intent.putExtra("extra.status", status);
        intent.putExtra("extra.error", error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes a new list each scan, so a list a caller got from getScannedFiles for an earlier scan
     * keeps its old entries. Clearing job makes cancel return -1 until the new job is created.
     */
    private void resetState() {
        status = 1;
        error = 0;
        cancelled = false;
        scannedFiles = new ArrayList<String>();
        ipResolved = false;
        job = null;
    }

    /**
     * The flag is set even when no job exists yet. startScan clears it in resetState, so a cancel
     * only counts if it lands after that reset.
     */
    public int cancel() {
        cancelled = true;
        return job != null ? job.cancel() : -1;
    }

    /**
     * Allows at most one scan at a time. running is claimed here and released on every early
     * return. Otherwise it is released only when the callback reports status 3, 5 or 7. Returns -1
     * when busy, cancelled or IP resolution fails, and 0 once the job is started with the callback.
     */
    public int startScan(PrinterSettings printerSettings,
                         PrintSettings scanSettings,
                         int maxPages,
                         boolean continueScan,
                         boolean keyMismatched) {
        // 既にSCAN実行中の場合
        if (!running.compareAndSet(false, true)) {
            return -1;
        }

        resetState();
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // キャンセルされた場合
        if (cancelled) {
            status = 5;
            error = 0;
            broadcastStatus();
            running.set(false);
            return -1;
        }

        // IP解決を行います
        ipResolved = false;
        // Connection type 2 searches the broadcast address of the printer's own (Wi-Fi Direct)
        // network. Any other type uses the current network.
        boolean isWifiDirect = printerSettings.getConnectionType() == 2;
        // A nonzero result from searchDevice means the address could not be resolved. It ends the
        // scan with status 7 and error 6.
        if (printerSettings.searchDevice(isWifiDirect
                ? WifiHelper.toBroadcastAddress(printerSettings.getIpAddress())
                : NetUtils.getBroadcastAddress(this)) != 0) {
            status = 7;
            error = 6;
            broadcastStatus();
            running.set(false);
            return -1;
        }

        // IP解決を通知します
        ipResolved = true;
        // Sent only after a successful search, with no extras.
        broadcastManager.sendBroadcast(new Intent("action.scan_service.notify_ip_resolved"));

        // スキャンジョブを生成します
        job = new JobFactory(getApplicationContext())
                .createScanJob(printerSettings, scanSettings, AppConstants.tempDir, maxPages, continueScan, keyMismatched);

        // キャンセルされた場合
        if (cancelled) {
            status = 5;
            error = 0;
            broadcastStatus();
            running.set(false);
            return -1;
        }

        // コールバックを設定してジョブを開始します
        job.start(new JobCallback() {
            @Override
            public void onProgress(int callbackStatus) {
                // The old values are kept so a broadcast goes out only on a change. For example,
                // two onProgress(2) calls with the same substate give one broadcast.
                int oldStatus = status;
                int oldError = error;
                status = callbackStatus;
                error = job.getSubstate();

                if (status != oldStatus || error != oldError) {
                    broadcastStatus();
                }

                // Statuses 3, 5 and 7 end the scan here by releasing running, so a later startScan
                // can claim it.
                switch (ScanService.this.status) {
                    case 3:
                    case 5:
                    case 7:
                        running.set(false);
                        break;
                }
            }

            @Override
            public void onComplete(String filePath, int numScannedPages, boolean isLastPage) {
                // Paths are kept in the order the job reports finished pages.
                scannedFiles.add(filePath);

                Intent intent = new Intent("action.scan_service.notify_pages");
                intent.putExtra("extra.file_path", filePath);
                intent.putExtra("extra.num_scanned_pages", numScannedPages);
                intent.putExtra("extra.is_last_page", isLastPage);
                broadcastManager.sendBroadcast(intent);
            }
        });

        return 0;
    }

    public int getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public List<String> getScannedFiles() {
        return scannedFiles;
    }

    public boolean isIpResolved() {
        return ipResolved;
    }

    public CommandTypes.SourceType getResult() {
        // Returns null before a job has been created in the current scan.
        return job != null ? job.getMode() : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cancels a job still held when the service is destroyed.
        if (job != null) {
            job.cancel();
        }

        super.onDestroy();
    }
}

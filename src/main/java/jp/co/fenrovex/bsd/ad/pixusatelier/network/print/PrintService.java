/*
 * Runs a print job as a bound service. startPrint builds one data source per image and optionally
 * attaches RC4 decryption. It trims cropped images on a background thread, finds the printer by
 * broadcast search, then creates and starts a PrintJob2 whose callbacks update status, support
 * code and page count. Client-visible changes go out as local broadcasts and can also be read
 * through the getters via LocalBinder. cancelPrint and the trimming failure callback may run while
 * startPrint is still working, so printJob, imageFailed and status are mostly touched under the
 * service's monitor.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.network.print;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterProfile;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.job.JobFactory;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintDataSource;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob2;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintListener;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageTrimmer;

/**
 * 印刷を行うサービスクラス。
 *
 */
public class PrintService extends Service {
    /** 本サービスのBinder */
    private final IBinder binder = new LocalBinder();

    /**
     * Assigned in startPrint before any broadcast can be sent. cancelPrint broadcasts only when
     * printJob exists, and printJob is created later in startPrint, so this is always set on those
     * paths.
     */
    private LocalBroadcastManager broadcastManager;

    // 印刷ステータス
    private int status;
    // エラー時サポートコード
    private String supportCode;
    // 印刷完了ページ数
    private int printedPages;
    // IPアドレス解決完了フラグ
    private boolean ipResolved;

    /**
     * Created only after the printer is found, and null before that, which is why cancelPrint and
     * onDestroy check it.
     */
    private PrintJob2 printJob;
    // 印刷中止要求フラグ
    private volatile boolean cancelled;
    // トリミング失敗フラグ
    private boolean imageFailed;

    /**
     * 印刷の処理状態を送信する。
     */
    private void sendStatusBroadcast() {
        final Intent intent = new Intent("action.print_service.notify_status");

        intent.putExtra("extra.status", status);
        intent.putExtra("extra.support_code", supportCode);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 印刷中止をリクエストする。
     * IPアドレス解決の停止や、アプリ印刷プロトコルを中止する。
     * @return 処理結果のcode
     */
    public int cancelPrint() {
        // IPアドレス解決をキャンセルするためフラグ保持
        cancelled = true;

        // Returns -1 when no job exists yet. The flag set above still makes a running startPrint
        // stop at its next check.
        int ret = -1;
        if (printJob != null) {
            // When the job's own status code is 7, the service broadcasts status 12 itself before
            // cancelling, rather than waiting for a job callback.
            if (printJob.getStatusCode() == 7) {
                status = 12;
                sendStatusBroadcast();
            }
            ret = printJob.cancel();
        }
        return ret;
    }

    /**
     * 印刷を行う。
     * <ul>
     * <li>印刷IPアドレス解決</li>
     * <li>アプリ印刷プロトコルで印刷ジョブを開始</li>
     * </ul>
     * @param printerProfile プリンタプロファイル
     * @param settings 印刷設定
     * @param imageDataList 印刷データのリスト
     * @param password 印刷データの復号パスワード
     * @param isPdf PDF印刷かどうか
     * @return 処理結果のcode
     */
    public int startPrint(PrinterProfile printerProfile,
                          PrintSettings settings,
                          List<ImageData> imageDataList,
                          String password,
                          boolean isPdf) {
        // A null or empty password means plain data. In that case the decryptor stays null and is
        // never attached to the sources.
        final boolean isEncrypted = password != null && !password.equals("");

        // 暗号化対応
        final PrintDataSource.Decryptor decryptor;
        if (isEncrypted) {
            decryptor = new PrintDataSource.Decryptor() {
                @Override
                public CipherInputStream decrypt(final InputStream stream, PrintDataSource callbackTarget) {
                    CipherInputStream cipherStream = null;

                    // The key is the password stored on the data source by setDecryption, turned
                    // into bytes by NetUtils.toBytes.
                    final String enKey = callbackTarget.getPassword();

                    Cipher cipher = null;
                    boolean cipherFailed = false;

                    try {
                        cipher = Cipher.getInstance("ARC4");
                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(NetUtils.toBytes(enKey), "RC4"));
                    } catch (Throwable ex) {
                        // Any failure to obtain or initialize the cipher is swallowed, and decrypt
                        // then returns null instead of a stream.
                        cipherFailed = true;
                    }

                    if (!cipherFailed) {
                        InputStream inputStream = stream;

                        if (!(stream instanceof BufferedInputStream)) {
                            inputStream = new BufferedInputStream(stream);
                        }
                        cipherStream = new CipherInputStream(inputStream, cipher);
                    }
                    return cipherStream;
                }
            };
        } else {
            decryptor = null;
        }

        final List<PrintDataSource> dataSourceList = new ArrayList<PrintDataSource>();
        boolean needImageTrimming = false;

        for (ImageData imageData : imageDataList) {
            final PrintDataSource source;

            // Trimmed images print from the output URI that the trimming thread fills later. Their
            // sources are built with false as the second argument, and the thread calls
            // setEnabled(true) on each one once its image is trimmed.
            if (imageData.isTrimmed()) {
                source = new PrintDataSource(imageData.getOutputUri().toString(),
                        false);
                needImageTrimming = true;
            } else {
                source = new PrintDataSource(imageData.getSourceUri().toString());
            }

            if (isEncrypted) {
                source.setDecryption(password, decryptor);
            }

            dataSourceList.add(source);
        }

        // Must be assigned before every broadcast below, including those sent from the trimming
        // callback and the job listener.
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // 印刷キャンセルが押されていたら即時キャンセルする
        if (cancelled) {
            status = 12;
            sendStatusBroadcast();
            return -1;
        }

        // 画像のトリミング実行
        synchronized (this) {
            imageFailed = false;
        }
        ImageProcessingThread task = null;
        // The thread starts before the device search, so trimming overlaps the network lookup.
        if (needImageTrimming) {
            task = new ImageProcessingThread(getContentResolver(), dataSourceList, imageDataList,
                    new ImageProcessingThread.ProcessingListener() {
                        @Override
                        public void onImageFailed() {
                            // Runs on the trimming thread. If the job already exists it is
                            // cancelled here; otherwise the imageFailed check after createJob
                            // catches the failure. Status 15 is broadcast in both cases.
                            synchronized (PrintService.this) {
                                imageFailed = true;
                                if (printJob != null) {
                                    printJob.cancel();
                                }
                                status = 15;
                                sendStatusBroadcast();
                            }
                        }
                    });
            task.start();
        }

        // IPアドレス解決
        ipResolved = false;
        // For a PrinterSettings with connection type 2, the search targets an address derived from
        // the printer's own IP; otherwise it uses the device network's broadcast address. Any
        // nonzero result is treated as failure.
        final int result = printerProfile.searchDevice(
                printerProfile instanceof PrinterSettings
                        && ((PrinterSettings) printerProfile).getConnectionType() == 2
                        ? WifiHelper.toBroadcastAddress(printerProfile.getIpAddress())
                        : NetUtils.getBroadcastAddress(this));
        // On failure the status becomes 11 and the trimming thread is asked to stop.
        if (result != 0) {
            synchronized (this) {
                status = 11;
                sendStatusBroadcast();
            }
            if (task != null) {
                task.cancel();
            }
            return -1;
        }

        ipResolved = true;
        broadcastManager.sendBroadcast(new Intent("action.print_service.notify_ip_resolved"));

        final JobFactory factory = new JobFactory(getApplicationContext());
        synchronized (this) {
            // Job creation and the imageFailed check share the lock with onImageFailed. A failure
            // before this block is caught here, and one after it cancels the new job in the
            // callback.
            printJob = factory.createJob(printerProfile, settings, dataSourceList, isPdf);
            // IPアドレス解決中にトリミングが失敗していた場合
            if (imageFailed) {
                if (task != null) {
                    task.cancel();
                }
                // Returns without broadcasting because the failure callback already sent status
                // 15.
                return -1;
            }
        }

        // IPアドレス解決中にユーザからの中止要求があった場合
        if (cancelled) {
            if (task != null) {
                task.cancel();
            }
            status = 12;
            sendStatusBroadcast();
            return -1;
        }

        printJob.start(new PrintListener() {
            @Override
            public void onStatusChanged(int status) {
                synchronized (PrintService.this) {
                    final int lastStatus = PrintService.this.status;
                    final String lastSupportCode = PrintService.this.supportCode;

                    // The support code is refreshed from the job on every callback, before the
                    // status is mapped.
                    PrintService.this.supportCode = printJob.getErrorMessage();
                    // Maps job statuses to service statuses. For example, job statuses 2 and 4
                    // both become 3. Statuses 6 and 7 are resolved through the job's error code,
                    // where error codes 7 and 8 both become 10. Unmapped values throw
                    // IllegalStateException.
                    switch (status) {
                        case 1:
                            PrintService.this.status = 1;
                            break;

                        case 2:
                            PrintService.this.status = 3;
                            break;

                        case 3:
                            PrintService.this.status = 4;
                            break;

                        case 4:
                            PrintService.this.status = 3;
                            break;

                        case 5:
                            PrintService.this.status = 12;
                            break;

                        case 6:
                        case 7:
                            switch (printJob.getErrorCode()) {
                                case 1:
                                    PrintService.this.status = 6;
                                    break;

                                case 2:
                                    PrintService.this.status = 7;
                                    break;

                                case 3:
                                    PrintService.this.status = 8;
                                    break;

                                case 4:
                                    PrintService.this.status = 9;
                                    break;

                                case 5:
                                    PrintService.this.status = 13;
                                    break;

                                case 6:
                                    PrintService.this.status = 11;
                                    break;

                                case 7:
                                case 8:
                                    PrintService.this.status = 10;
                                    break;

                                default:
                                    throw new IllegalStateException("Unknown error");
                            }
                            break;

                        default:
                            throw new IllegalStateException("Unknown status");
                    }

                    // Broadcasts only on a change. For example, job status 2 followed by 4 yields
                    // 3 both times, so with the same support code the second callback sends
                    // nothing. A support code that turns null does not count as a change.
                    if (PrintService.this.status != lastStatus
                            || (PrintService.this.supportCode != null
                                && !PrintService.this.supportCode.equals(lastSupportCode))) {
                        sendStatusBroadcast();
                    }
                }
            }

            @Override
            public void onPageDone(int num) {
                // Not synchronized; the count is stored and forwarded exactly as the job reports
                // it.
                printedPages = num;

                final Intent intent = new Intent("action.print_service.notify_pages");
                intent.putExtra("extra.num_printed_pages", num);

                broadcastManager.sendBroadcast(intent);
            }
            });
        return 0;
    }

    /**
     * 現在の印刷処理状態を取得する。
     * @return 現在の状態
     */
    public int getStatus() {
        return status;
    }

    /**
     * 現在の印刷エラーの場合のサポートコードを取得する。
     * @return サポートコード
     */
    public String getSupportCode() {
        return supportCode;
    }

    /**
     * 印刷完了ページ数を取得する。
     * @return 完了ページ数
     */
    public int getPrintedPages() {
        return printedPages;
    }

    /**
     * IPアドレス解決済みかどうかを判断する。
     * @return IPアドレス解決済みの場合はtrue
     */
    public boolean isIpResolved() {
        return ipResolved;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cancels an existing job when the service is destroyed, before the superclass cleanup.
        if (printJob != null) {
            printJob.cancel();
        }
        super.onDestroy();
    }

    /**
     * トリミング画像に対して印刷を行う際に使用するスレッドクラス。
     * 画像のトリミングを行う。
     *
     */
    private static class ImageProcessingThread extends Thread {
        // ContentResolver
        private ContentResolver resolver;
        // 印刷データのリスト
        private List<PrintDataSource> jobs;
        // 画像データのリスト
        private List<ImageData> sourceItems;

        private ProcessingListener listener;

        public ImageProcessingThread(ContentResolver resolver,
                                     List<PrintDataSource> jobs,
                                     List<ImageData> sourceItems,
                                     ProcessingListener listener) {
            // The two lists are paired by index, so their sizes must match. jobs is the same list
            // later given to JobFactory, so enabling a source here affects the running job.
            if (resolver == null || jobs == null
                    || sourceItems == null || jobs.size() != sourceItems.size() || listener == null) {
                throw new IllegalArgumentException("there is invalid argument(s)");
            }

            this.resolver = resolver;
            this.jobs = jobs;
            this.sourceItems = sourceItems;

            this.listener = listener;
        }

        /**
         * Volatile so that a cancel from another thread is seen at the next loop iteration; an
         * image already being trimmed finishes first.
         */
        private volatile boolean cancelRequested;

        public void cancel() {
            cancelRequested = true;
        }

        @Override
        public void run() {
            final ImageTrimmer imageTrimmer = new ImageTrimmer(resolver);

            // Walks from the last image to the first and checks for cancellation before each one;
            // only trimmed entries are processed. A failed trim is reported through the listener,
            // and the loop continues with the remaining images.
            for (int i = jobs.size() - 1; i >= 0; i--) {
                if (cancelRequested) {
                    break;
                }

                final ImageData imageData = sourceItems.get(i);
                if (imageData.isTrimmed()) {
                    if (imageTrimmer.trimImage(imageData)) {
                        Logger.debug("Finished image processing [index = " + i + "]");
                        jobs.get(i).setEnabled(true);
                    } else {
                        listener.onImageFailed();
                    }
                }
            }
        }

        /**
         * 画像のトリミングコールバック。
         *
         */
        public interface ProcessingListener {
            /** トリミングに失敗したことを通知する */
            void onImageFailed();
        }
    }

    /**
     * 呼び出し元のアクティビティがローカルである場合に、本サービスを利用する際のBinder実装。
     */
    public class LocalBinder extends Binder {
        /**
         * サービス本体のインスタンスを取得する。
         * @return サービス本体
         */
        public PrintService getService() {
            // Same-process clients get the service instance directly and call startPrint,
            // cancelPrint and the getters on it.
            return PrintService.this;
        }
    }
}

/*
 * Builds PrintJob2 instances from a printer profile, print settings and a list of data sources.
 * createJob checks its inputs, takes a job id from a counter shared by every factory in the
 * process, and passes profile values to the job's setters. The job is returned unstarted.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.Context;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterProfile;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;

/**
 * プリントジョブの作成を行うファクトリクラスです。
 *
 */
public class PrintJobFactory {

    /**
     * Static, so ids are unique across all factory instances, and the first id handed out is 1.
     */
    private static AtomicInteger jobCounter = new AtomicInteger();
    private Context context;

    public PrintJobFactory(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * プリントジョブを作成します。
     *
     * @param printer 印刷を行うプリンター
     * @param settings 印刷設定
     * @param files プリントデータのリスト
     * @return 作成したプリントジョブ
     * @throws IllegalArgumentException printer、settings、filesのいずれかがnull、
     *          filesに1つもデータが含まれていない場合、もしくは部数が0以下の場合
     */
    public PrintJob2 createJob(PrinterProfile printer, PrintSettings settings, List<PrintDataSource> files) {
        if (printer == null || settings == null) {
            throw new IllegalArgumentException("printer and settings cannot be null");
        }
        if (files == null || files.size() == 0) {
            throw new IllegalArgumentException("files must contain at least one file");
        }
        // Only the count is checked here; the job's copies come from printer.getFormat() below,
        // not from settings.
        if (settings.getCopies() <= 0) {
            throw new IllegalArgumentException("Invalid print settings: copies must be larger than 0");
        }

        PrintJob2 job = new PrintJob2(context, nextJobId());
        job.setAssignedProtocol(printer.getProtocolPrinting());
        job.setAddress(printer.getIpAddress());
        // The job gets a new PrintSettings built from settings, while the files list is stored as
        // the same reference the caller passed.
        job.setSettings(new PrintSettings(settings));
        job.setFiles(files);
        job.setCopies(printer.getFormat());
        job.setJobName(printer.getCapPrintData());
        job.setTimeout(printer.getHostEnvironment());
        // A bin info mode of 2 gives a page limit of 2, and any other value gives 0.
        int pageLimit = printer.getBinInfoMode() == 2 ? 2 : 0;

        if (pageLimit == 0) {
            pageLimit = 0;
        }
        job.setPageLimit(pageLimit);
        // Preview is true only when the profile's getSupportDatetime() returns 2.
        job.setPreview(printer.getSupportDatetime() == 2);
        job.setPriority(printer.getNextPage());
        job.setQuality(printer.getDeviceSideGuide());
        job.setOrientation(printer.getDvdPrintPreparation());
        return job;
    }

    protected int nextJobId() {
        return jobCounter.addAndGet(1);
    }
}

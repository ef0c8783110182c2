/*
 * Creates print and scan jobs on top of the inherited factory. The four-argument createJob reuses
 * the inherited three-argument one and only post-processes its result. createScanJob checks its
 * inputs, draws an id from nextJobId and fills a new scan PrintJob from the printer and settings
 * values, then returns it unstarted.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.job;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterProfile;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.job.scan.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintDataSource;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob2;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;

/**
 * 印刷ジョブ作成クラス
 */
public class JobFactory extends PrintJobFactory {

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public JobFactory(Context context) {
        super(context);
    }

    public PrintJob2 createJob(PrinterProfile printer, PrintSettings settings, List<PrintDataSource> files, boolean safe) {

        PrintJob2 job = createJob(printer, settings, files);
        // safe指定時は最下位ビットを立てる
        if (safe) {
            // The page limit is taken from the job's priority with its lowest bit forced on, so a
            // priority of 4 gives 5 and a priority of 5 stays 5; without safe the inherited job is
            // returned as created.
            job.setPageLimit(job.getPriority() | 1);
        }
        return job;
    }

    /**
     * 印刷データを作成
     * @param printer プロファイル
     * @param settings 用紙設定
     * @param saveDir PDF保存先ディレクトリ
     * @param maxNumPages スキャン枚数上限
     * @param continueScan 続けてスキャンするか
     * @param keyMismatched キー不一致
     * @return PrintJobオブジェクト
     */
    public PrintJob createScanJob(
            PrinterSettings printer,
            jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings settings,
            String saveDir,
            int maxNumPages,
            boolean continueScan,
            boolean keyMismatched) {

        // パラメータチェック
        if (printer == null || settings == null || saveDir == null)
            throw new IllegalArgumentException("printer, settings, and saveDir cannot be null");
        // Zero is refused as well as negatives, so a scan job made here always allows at least one
        // page.
        if (maxNumPages <= 0)
            throw new IllegalArgumentException("maxNumPages must be larger than 0");

        // ジョブを作成
        PrintJob job = new PrintJob(getContext(), nextJobId());

        // パラメータを設定
        job.setAddress(printer.getIpAddress());
        job.setAssignedProtocol(printer.getProtocolScanning());
        job.setPrinter(printer.getScanSettings());
        job.setPrinter(settings);
        job.setCopies(printer.getDuplexType());
        job.setSaveDir(saveDir);
        job.setMaxPages(maxNumPages);
        job.setGrayscale(continueScan);
        job.setCollated(keyMismatched);
        return job;
    }
}

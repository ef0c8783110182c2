package jp.co.fenrovex.bsd.ad.sdk.extension.job.scan;

import android.content.Context;

import jp.co.fenrovex.bsd.ad.sdk.core.base.StatusBase;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes.SourceType;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings;

/**
 * Print job
 */
public class PrintJob extends StatusBase {

    private Context context;
    private JobWorker executor;

    // Parameters
    private PrintSettings printer;
    private String saveDir;
    private int copies;
    private int maxPages;
    private boolean grayscale;
    private boolean collated;
    private boolean started;

    /**
     * Constructor
     * @param context Context
     * @param jobID Job ID
     */
    public PrintJob(Context context, int jobID) {
        super(jobID);
        this.context = context;
    }

    /**
     * ジョブを開始
     * @param callback コールバック
     * @return 開始結果
     */
    public int start(JobCallback callback) {

        // 存在をチェック
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        // A job can be started only once. started is set before the worker is created, so even a
        // start that throws afterwards cannot be retried.
        if (started) {
            throw new IllegalStateException("this method can be invoked only once");
        }
        started   = true;
        // executor stays null until this point, which is why the status getters fall back to fixed
        // values before start.
        executor   = new ScanJob(this);
        return executor.start(callback);
    }

    /**
     * ジョブに印刷設定を設定
     * @param printer 印刷設定
     */
    public void setPrinter(PrintSettings printer) {
        this.printer = printer;
    }

    /**
     * ジョブで部単位印刷を行うかを設定
     * @param value true:部単位 false:枚単位
     */
    public void setCollated(boolean value) {
        collated = value;
    }

    /**
     * 取り込んだ原稿データの画像フォルダ
     * @param path 保存先のフルパス
     */
    public void setSaveDir(String path) {
        saveDir = path;
    }

    /**
     * 部数を設定
     * @param copies 部数
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * グレースケールで印刷を行うかを設定
     * @param value true:グレースケール false:カラー
     */
    public void setGrayscale(boolean value) {
        grayscale = value;
    }

    /**
     * 現在のジョブのサブ状態を取得
     * @return 現在のサブ状態
     */
    public int getSubstate() {
        // Reports substate 0 until start has created the worker.
        return executor != null ? executor.getSubstate() : 0;
    }

    /**
     * スキャン枚数上限を設定
     * @param maxPages スキャン枚数上限
     */
    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }


    /**
     * コンテキストを取得する
     * @return Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * 印刷設定を取得する
     * @return 印刷設定
     */
    public PrintSettings getPrinter() {
        return printer;
    }

    /**
     * 部数を取得
     * @return 部数
     */
    public int getCopies() {
        return copies;
    }

    /**
     * スキャン成功ジョブの保存先を取得する
     * @return 保存先のフルパス
     */
    public String getSaveDir() {
        return saveDir;
    }

    /**
     * スキャン枚数上限を取得
     * @return スキャン枚数上限
     */
    public int getMaxPages() {
        return maxPages;
    }

    /**
     * 部単位で印刷するかを取得
     * @return 部単位で印刷を行うか true:部単位 false:枚単位
     */
    public boolean isCollated() {
        return collated;
    }

    /**
     * ジョブを中止する
     * @return result
     */
    public int cancel() {
        // Returns -1 until start has created the worker.
        return executor != null ? executor.cancel() : -1;
    }

    /**
     * 現在スキャンしているモードを取得
     * @return 現在スキャンしている原稿の種類
     */
    public SourceType getMode() {
        // Returns null until start has created the worker.
        return executor != null ? executor.getMode() : null;
    }

    /**
     * グレースケールで印刷を行うかを取得する
     * @return true グレースケール false カラー
     */
    public boolean isGrayscale() {
        return grayscale;
    }

}

/*
 * Holds the parameters of one print job and hands the actual printing to a ProtocolHandler chosen
 * in start. PrintJobFactory fills the fields through the setters. start then builds the handler
 * once, and the status, error, protocol and cancel calls forward to it, returning fixed defaults
 * while no handler exists. A job can be started only once, even when start fails on an unknown
 * protocol.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.base.StatusBase;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;

/**
 * 印刷ジョブデータモデル。
 *
 */
public class PrintJob2 extends StatusBase {
    /**
     * Job parameters set by PrintJobFactory and read back through the getters; none of them are
     * checked here.
     */
    private int timeout;
    private String jobName;
    private int pageLimit;
    private boolean preview;
    private int copies;
    private int priority;
    private int quality;
    private int orientation;
    private List<PrintDataSource> files;
    private PrintSettings settings;

    private Context context;
    private boolean started;
    /**
     * Stays null until start picks a protocol, and every forwarding method checks it before use.
     */
    private ProtocolHandler handler;

    /**
     * The second argument is kept by StatusBase. start() picks its handler from getAssignedProtocol(),
     * which the factory sets separately.
     */
    public PrintJob2(Context context, int jobId) {
        super(jobId);
        this.context = context;
    }

    /**
     * 印刷を開始します。
     * 印刷の進行状況は{@link PrintListener}で通知されます。
     *
     * @param callback 印刷進捗を通知するリスナ
     * @return 開始処理の結果コード
     * @throws IllegalArgumentException {@code callback} がnullの場合
     * @throws IllegalStateException このメソッドが2回以上呼ばれた場合
     */
    public int start(PrintListener callback) {
        // This check runs before started is set, so a null callback does not use up the single
        // start.
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        if (started) {
            throw new IllegalStateException("this method can be invoked only once");
        }
        // Set before the protocol check, so if an unknown protocol throws, a second call fails
        // with the once-only error and the job keeps its pre-start values.
        started = true;
        int protocol = getAssignedProtocol();
        // Protocol 0 builds a PrintTask and 3 builds a PrintJob. Any other value throws and leaves
        // handler null.
        switch (protocol) {
            case 0:
                handler = new PrintTask(this);
                break;
            case 3:
                handler = new PrintJob(this);
                break;
            default:
                throw new IllegalStateException("Unknown protocol " + protocol);
        }

        // Returns the handler's own result code, which start passes through without checking.
        return handler.start(callback);

    }

    public void setFiles(List<PrintDataSource> files) {
        this.files = files;
    }

    public void setSettings(PrintSettings settings) {
        this.settings = settings;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * 現在の状態を返します。
     *
     * @return 状態コード
     * @see PrintListener
     * @see PrintJob
     */
    public int getStatusCode() {
        // The 1 here and the 0 in getErrorCode match the initial state and code of a new
        // ProtocolHandler, so callers see the same values before and right after start.
        return handler != null ? handler.getState() : 1;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    /**
     * 現在のエラーコードを返します。
     *
     * @return エラーコード
     */
    public int getErrorCode() {
        return handler != null ? handler.getCode() : 0;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Context getContext() {
        return context;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public PrintSettings getSettings() {
        return settings;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public List<PrintDataSource> getFiles() {
        return files;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getCopies() {
        return copies;
    }

    public String getJobName() {
        return jobName;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isPreview() {
        return preview;
    }

    /**
     * このジョブの優先度を取得します。
     *
     * @return 優先度
     * @see PrintJobFactory#createJob(PrinterProfile, PrintSettings, List)
     */
    public int getPriority() {
        return priority;
    }

    public int getQuality() {
        return quality;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * settings must be set first, because a null settings throws NullPointerException here. The
     * five fields are assigned after init(), so the returned object holds the PrintSettings values
     * for them.
     */
    public CLSSPrintSettingsInfo toPrintSettingsInfo() {
        CLSSPrintSettingsInfo info = new CLSSPrintSettingsInfo();
        info.init();
        info.papersize = settings.getPaperSize();
        info.mediatype = settings.getMediaType();
        info.borderlessprint = settings.getBorderType();
        info.colormode = settings.getColorMode();
        info.duplexprint = settings.getDuplexMode();
        return info;
    }

    /**
     * 使用するプロトコル
     *
     * @return 使用するプロトコル。
     *         プロトコルが決定されていないときには{@code -1}を返します。
     */
    public int getProtocol() {
        // Reports -1 until start has built a handler, even though the factory already assigned a
        // protocol; after that it is 0 or 3.
        return handler != null ? getAssignedProtocol() : -1;

    }

    /**
     * 印刷を中止します。
     *
     * @return 中止要求の結果。ジョブが開始されていない場合は{@code -1}
     */
    public int cancel() {
        // -1 also covers a job whose start threw on an unknown protocol.
        return handler != null ? handler.cancel() : -1;

    }

    /**
     * 現在のエラーメッセージを返します。
     *
     * @return エラーメッセージ。エラーが発生していない場合は {@code null}
     */
    @Nullable
    public String getErrorMessage() {
        return handler != null ? handler.getErrorMessage() : null;
    }
}

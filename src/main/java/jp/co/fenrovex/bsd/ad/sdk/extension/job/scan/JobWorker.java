package jp.co.fenrovex.bsd.ad.sdk.extension.job.scan;

import android.support.annotation.NonNull;

import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes.SourceType;

/**
 * Job worker
 */
public abstract class JobWorker {

    /**
     * A new worker starts in state 1 with substate 0.
     */
    private int state = 1;
    private int substate = 0;

    /**
     * Never null, because the constructor rejects a null job.
     */
    protected PrintJob job;

    /**
     * Constructor
     * @param job Print job
     */
    protected JobWorker(PrintJob job) {

        // パラメータチェック
        if (job == null)
            throw new IllegalArgumentException("job cannot be null");

        // パラメータを登録
        this.job        = job;
    }

    /**
     * Start job execution
     * @param callback Job callback
     * @return result code
     */
    public abstract int start(@NonNull JobCallback callback);

    /**
     * ジョブの実行状態を取得
     * @return 実行状態
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * 状態を更新
     * @param value 状態
     */
    protected synchronized void setState(int value) {

        // サブ状態を同時に更新
        updateState(value, 0);
    }

    /**
     * 状態を更新
     * @param state 状態
     * @param substate サブ状態
     */
    protected synchronized void updateState(int state, int substate) {
        // State and substate change together under the worker's lock, so a synchronized reader
        // never sees one updated without the other. setState always resets substate to 0.
        this.state = state;
        this.substate = substate;
    }

    /**
     * ジョブのサブ状態を取得
     * @return サブ状態
     */
    public synchronized int getSubstate() {
        return substate;
    }

    /**
     * Cancel the job
     * @return 0
     */
    public abstract int cancel();

    /**
     * 現在スキャンしている原稿の種類を取得
     * @return 原稿の種類
     */
    public abstract SourceType getMode();

}

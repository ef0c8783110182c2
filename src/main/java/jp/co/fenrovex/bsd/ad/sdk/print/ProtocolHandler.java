/*
 * Base for the objects PrintJob2.start creates to carry out a job. Subclasses implement start,
 * cancel and getErrorMessage and report progress through setState and setStateAndCode. State and
 * code are guarded by the instance lock, so PrintJob2's getters read a consistent pair.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.support.annotation.Nullable;

/**
 * {@link PrintJob2}で使用できるプロトコルを実装します。
 *
 */
public abstract class ProtocolHandler {
    private PrintJob2 job;
    private int state = 1;
    private int code = 0;

    protected ProtocolHandler(PrintJob2 job) {
        if (job == null) {
            throw new IllegalArgumentException("job cannot be null");
        }
        this.job = job;
    }

    public abstract int cancel();

    public abstract int start(PrintListener l);

    /**
     * Resets code to 0 whenever only the state changes.
     */
    protected synchronized void setState(int state) {
        setStateAndCode(state, 0);
    }

    protected synchronized void setStateAndCode(int state, int code) {
        this.state = state;
        this.code = code;
    }

    @Nullable
    public abstract String getErrorMessage();

    protected PrintJob2 getJob() {
        return job;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getCode() {
        return code;
    }
}

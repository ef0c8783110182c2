/*
 * A process-wide, non-reentrant busy flag guarded by the class lock. tryBegin claims it and
 * returns false if it is already claimed, and end releases it. No owner is recorded, so any
 * caller's end clears the flag. Each successful tryBegin needs exactly one end.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

/**
 * ProcessingFlag クラス（排他制御）
 */
public class ProcessingFlag {

    private static boolean busy = false;

    /**
     * 処理を開始します。
     * @return <code>true</code>なら、処理を開始可、<code>false</code>なら、既に別処理が開始中。
     */
    public static synchronized boolean tryBegin() {
        if (busy) {
            return false;
        }
        busy = true;
        return true;
    }

    /**
     * tryBegin()した処理が成功・失敗にかかわらず終わった時点で呼び出します。
     * @return <code>false</code>の場合、何も処理されませんでした。
     */
    public static synchronized boolean end() {
        if (!busy) {
            return false;
        }
        busy = false;
        return true;
    }

    /**
     * 別処理が進行中かを返します。
     * @return 別処理が実行中なら<code>true</code>。そうでなければ<code>false</code>。
     */
    public static synchronized boolean isBusy() {
        return busy;
    }

}

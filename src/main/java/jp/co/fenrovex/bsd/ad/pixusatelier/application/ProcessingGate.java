/*
 * A single static gate shared by the whole process. tryEnter succeeds only while the gate is open,
 * and leave reopens it, both under the class lock. Nothing records who entered, so every
 * successful tryEnter must be paired with one leave.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

/**
 * 処理開始・終了の時に排他制御を行うためのブロック.
 */
public class ProcessingGate {
    private static boolean busy = false;

    /**
     * 可能であれば処理を開始します。開始後はleaveを呼ぶまで新しい処理の開始はできません。
     * @return trueなら新しい処理をしていい、falseなら別の処理が既にエントリーされている。
     */
    public static synchronized boolean tryEnter() {
        if (busy) {
            return false;
        }
        busy = true;
        return true;
    }

    /**
     * tryEnter後、処理の成功・失敗にかかわらず処理の終了時に呼び出して下さい.
     * @return falseの場合プロセスはエントリーしていない。
     */
    public static synchronized boolean leave() {
        if (!busy) {
            return false;
        }
        busy = false;
        return true;
    }

    /**
     * 処理中ならtrue.
     * @return 処理中ならtrue
     */
    public static synchronized boolean isEntered() {
        return busy;
    }
}

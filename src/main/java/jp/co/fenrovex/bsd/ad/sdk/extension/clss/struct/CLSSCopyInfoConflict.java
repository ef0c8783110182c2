package jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct;

/**
 * One entry of a copy-setting conflict table: when slot clssID holds value, slot conflictClssID
 * is corrected to conflictValue. The tables are only handed to the native conflict check.
 */
public class CLSSCopyInfoConflict {

    public int clssID;
    public int value;
    public int conflictClssID;
    public int conflictValue;

    public CLSSCopyInfoConflict(int clssID, int value, int conflictClssID, int conflictValue) {
        this.clssID = clssID;
        this.value = value;
        this.conflictClssID = conflictClssID;
        this.conflictValue = conflictValue;
    }
}

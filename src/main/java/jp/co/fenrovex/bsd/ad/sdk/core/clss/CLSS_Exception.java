/*
 * Checked exception for failures in CLSS command building and response parsing. The optional rtn
 * code lets callers tell reasons apart.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * CLSSコマンドの作成、応答の解析に失敗したことを示す例外
 */
public class CLSS_Exception extends Exception {

    /**
     * 失敗の理由を示すコード（0: 指定なし）。CLSSUtility.getAutoPrintSettingsは-7（使える用紙がない）、
     * -17（カセットの選択が必要）を返す。
     */
    public int rtn = 0;

    public CLSS_Exception() {
        super();
    }

    public CLSS_Exception(final String message) {
        super(message);
    }

    /**
     * Only this constructor sets rtn; the other two leave it 0.
     */
    public CLSS_Exception(final String message, final int rtn) {
        super(message);
        this.rtn = rtn;
    }
}

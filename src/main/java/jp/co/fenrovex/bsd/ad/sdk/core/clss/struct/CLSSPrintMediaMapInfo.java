/*
 * Pairs the paper type for the front with the one for the back. init marks both unset with 0xFFFF.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * 表裏の確認が必要な用紙で、表面・裏面それぞれに使う用紙種類
 */
public class CLSSPrintMediaMapInfo {
    public int papertypeID_front;
    public int papertypeID_back;

    /**
     * 未設定(65535)にする
     */
    public void init() {
        this.papertypeID_front = 0xFFFF;
        this.papertypeID_back = 0xFFFF;
    }
}

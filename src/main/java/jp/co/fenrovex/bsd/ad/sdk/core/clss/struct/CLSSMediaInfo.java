/*
 * Holds one paper type from a print Capability response. settingsFor checks the two availability
 * flags against the size's print areas and takes the first color mode.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;

/**
 * Capability応答（印刷）の用紙種類1件
 */
public class CLSSMediaInfo {
    @ConfigField(key = "_clssmi_papertype_id")
    public int papertypeID;
    @ConfigField(key = "_clssmi_borderless_available")
    public boolean borderlessprintAvailable;
    @ConfigField(key = "_clssmi_border_available")
    public boolean borderprintAvailable;
    /** 使えるカラーモード（65535以降は無効） */
    @ConfigField(key = "_clssmi_colormode_id", index = 0xFFFF)
    public int[] colormodeID = new int[0];
    /** 使える両面設定（65535以降は無効） */
    @ConfigField(key = "_clssmi_duplex_id", index = 0xFFFF)
    public int[] duplexID = new int[0];

    /**
     * 用紙種類を登録する。引数はCapability応答のmediatype要素の子要素の順（CLSSResponseCommon参照）
     *
     * @param type        用紙種類ID（id）
     * @param iscat       フチなし印刷可（borderless）
     * @param ismono      フチあり印刷可（border）
     * @param val         カラーモードのリスト（colormode）
     * @param col_val_num 両面設定のリスト（duplex）
     */
    public void set(final int type, final boolean iscat, final boolean ismono, final int[] val,
            final int[] col_val_num) {
        this.papertypeID = type;
        this.borderlessprintAvailable = iscat;
        this.borderprintAvailable = ismono;
        // Both arrays are cloned, so later changes to the caller's arrays do not change this
        // entry. A null array throws NullPointerException here.
        this.colormodeID = val.clone();
        this.duplexID = col_val_num.clone();
    }
}

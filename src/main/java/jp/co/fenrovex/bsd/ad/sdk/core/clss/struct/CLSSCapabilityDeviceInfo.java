/*
 * Holds the parsed device Capability response. Each field carries a ConfigField key.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;

/**
 * Capability応答（デバイス）の解析結果
 */
public class CLSSCapabilityDeviceInfo {
    @ConfigField(key = "_clsscdi_pdr_id")
    public String pdrID;
    @ConfigField(key = "_clsscdi_hri_id")
    public String hriID;
    /** カセットの用紙情報を本体で設定できるか */
    @ConfigField(key = "_clsscdi_bininfo_settable")
    public boolean flg_bininfo_settable;

    /**
     * 解析結果を初期化
     */
    public void init() {
        // Resets to null and false, the same values a new instance starts with.
        this.pdrID = null;
        this.hriID = null;
        this.flg_bininfo_settable = false;
    }
}

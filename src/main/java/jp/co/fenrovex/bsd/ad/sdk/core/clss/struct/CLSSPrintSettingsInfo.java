/*
 * Carries one set of print settings to and from CLSSUtility. settingsFor fills a new instance, and
 * an instance after init means "no preference". A new instance holds 0 in every field, not 65535,
 * so callers that want unset values must call init first.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;

/**
 * 印刷設定（用紙サイズ、用紙種類、フチなし、カラーモード、両面）。65535は未設定
 */
public class CLSSPrintSettingsInfo {
    @ConfigField(key = "_clsspsi_papersize", index = 0xFFFF)
    public int papersize;
    @ConfigField(key = "_clsspsi_mediatype", index = 0xFFFF)
    public int mediatype;
    @ConfigField(key = "_clsspsi_borderlessprint", index = 0xFFFF)
    public int borderlessprint;
    @ConfigField(key = "_clsspsi_colormode", index = 0xFFFF)
    public int colormode;
    @ConfigField(key = "_clsspsi_duplexprint", index = 0xFFFF)
    public int duplexprint;

    /**
     * 全項目を未設定(65535)にする
     */
    public void init() {
        this.papersize = 0xFFFF;
        this.mediatype = 0xFFFF;
        this.borderlessprint = 0xFFFF;
        this.colormode = 0xFFFF;
        this.duplexprint = 0xFFFF;
    }
}

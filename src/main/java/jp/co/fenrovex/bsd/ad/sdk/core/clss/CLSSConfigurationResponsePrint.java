/*
 * Holds the printer's current print settings from a GetConfigurationResponse, in the fields
 * inherited from CLSSPrintSettingsInfo, so getSetConfigurationNS can send them back.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;

/**
 * GetConfigurationResponse（印刷）を解析する: 本体の現在の印刷設定。形式はCLSSResponseCommonを参照
 */
public class CLSSConfigurationResponsePrint extends CLSSPrintSettingsInfo {

    /**
     * コンストラクタ（空）
     */
    public CLSSConfigurationResponsePrint() {
        init();
    }

    /**
     * @param xml 応答のXML
     * @throws CLSS_Exception GetConfigurationResponseでない場合
     */
    public CLSSConfigurationResponsePrint(final String xml) throws CLSS_Exception {
        // Throws CLSS_Exception for text that is not XML or for an operation other than 4.
        // Non-decimal values also throw.
        final Element params = CLSSResponseCommon.expect(xml, 4).params;
        // An absent field becomes 0xFFFF (65535), which getSetConfigurationNS leaves out. For
        // example, a reply without duplexprint yields a command without it.
        this.papersize = CLSSResponseCommon.number(params, "papersize", 0xFFFF);
        this.mediatype = CLSSResponseCommon.number(params, "mediatype", 0xFFFF);
        this.borderlessprint = CLSSResponseCommon.number(params, "borderlessprint", 0xFFFF);
        this.colormode = CLSSResponseCommon.number(params, "colormode", 0xFFFF);
        this.duplexprint = CLSSResponseCommon.number(params, "duplexprint", 0xFFFF);
    }
}

/*
 * Reads pli_agreement from a GetConfigurationResponse as a decimal number. The value stays -1 when
 * the field is absent or the empty constructor is used.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;

/**
 * GetConfigurationResponse（デバイス）を解析する。形式はCLSSResponseCommonを参照
 */
public class CLSSConfigurationResponseDevice {

    @ConfigField(key = "_clsscrd_pli_agreement")
    public int pli_agreement = -1;

    /**
     * コンストラクタ（空）
     */
    public CLSSConfigurationResponseDevice() {
    }

    /**
     * @param xml 応答のXML
     * @throws CLSS_Exception GetConfigurationResponseでない場合
     */
    public CLSSConfigurationResponseDevice(final String xml) throws CLSS_Exception {
        // expect throws if the text is not XML or the operation is not 4. It does not check the
        // service type.
        this.pli_agreement = CLSSResponseCommon.number(CLSSResponseCommon.expect(xml, 4).params,
                "pli_agreement", -1);
    }
}

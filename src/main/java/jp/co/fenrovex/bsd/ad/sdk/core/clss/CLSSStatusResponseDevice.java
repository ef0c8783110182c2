/*
 * Parses a device GetStatusResponse into public fields. The constructor hands the XML to
 * CLSSResponseCommon, then copies the result flag, status detail and wired MAC address out of the
 * reply's parameter element.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * GetStatusResponse（デバイス）を解析する。形式はCLSSResponseCommonを参照
 */
public class CLSSStatusResponseDevice {

    /** 0: 応答がOK, 1: それ以外（理由はstatusDetail） */
    public int result;
    public int statusDetail;
    public String macAddressWired;

    /**
     * @param xml 応答のXML
     * @throws CLSS_Exception GetStatusResponseでない場合
     */
    public CLSSStatusResponseDevice(final String xml) throws CLSS_Exception {
        final CLSSResponseCommon reply = CLSSResponseCommon.expect(xml, 14);
        // The sense is inverted here: a reply response code of 1 becomes result 0 (OK), and every
        // other code becomes 1.
        this.result = reply.response == 1 ? 0 : 1;
        this.statusDetail = CLSSResponseCommon.code(reply.params, "status_detail",
                CLSSResponseCommon.STATUS_DETAILS, 0xFFFF);
        this.macAddressWired = CLSSResponseCommon.text(reply.params, "mac_address_wired");
    }
}

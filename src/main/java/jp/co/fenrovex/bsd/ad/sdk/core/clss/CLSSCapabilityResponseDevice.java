/*
 * Wraps the native parser for the device section of a capability response. The xml constructor
 * stores the XML, resets inherited fields with init, and runs the native parse to fill them.
 * hasService later re-parses the same stored XML for one service id. A missing native library
 * surfaces as CLSS_Exception carrying str_error.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCapabilityDeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * <CLSS_Capability>要求を発行した際のデバイス情報取得するための機能をラップします
 *
 */
public class CLSSCapabilityResponseDevice extends CLSSCapabilityDeviceInfo {

    // 解析用の応答データ保持
    public String xml = null;

    // エラーメッセージ
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\"" +
            " or nothing JNI folder)";

    /**
     * コンストラクタ
     */
    public CLSSCapabilityResponseDevice() {
        super.init();
    }

    /**
     * コンストラクタ（デフォルト解析）
     *
     * @param xml 応答のXML
     * @throws CLSS_Exception
     */
    public CLSSCapabilityResponseDevice(final String xml) throws CLSS_Exception {
        this.xml = xml;
        // Starts at -3 so an exception thrown before the native call returns is reported with that
        // code.
        int result = -3;
        try {
            super.init();
            result = this.WrapperCLSSParseCapabilityResponseDevice(xml);
            // A negative parse result is only logged; the object is still built with whatever the
            // native call left in the fields.
            if (result < 0) {
                Logger.error("");
            }
        } catch (final UnsatisfiedLinkError e) {
            throw new CLSS_Exception(this.str_error);
        } catch (final Exception e) {
            // Fields are reset before rethrowing so a half-filled state is not kept.
            super.init();
            throw new CLSS_Exception(e.toString(), result);
        }
    }

    /**
     * 解析関数
     *
     * @param xml 解析対象XML
     * @return 成功／失敗
     */
    public native int WrapperCLSSParseCapabilityResponseDevice(final String xml);

    /**
     * 解析関数
     *
     * @param xml     解析対象XML
     * @param service 取得したいサービスID CLSS.h参照
     * @return 成功／失敗
     */
    public native int WrapperCLSSParseCapabilityResponseDeviceHasService(final String xml,
            final int service);

    /**
     * ネイティブ関数を実行して指定サービスを実装しているかを確認する
     *
     * @param service 取得したいサービスID CLSS.h参照
     * @return 有効／無効
     * @throws CLSS_Exception
     */
    public int hasService(final int service) throws CLSS_Exception {
        final int result;
        try {
            // Uses the XML stored at construction; after the no-argument constructor this is null.
            result = this.WrapperCLSSParseCapabilityResponseDeviceHasService(this.xml, service);

        } catch (final UnsatisfiedLinkError e) {
            throw new CLSS_Exception(this.str_error);
        }
        return result;
    }

}

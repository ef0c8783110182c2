/*
 * Wraps the native parser for one print media map entry. The constructor only stores the XML. Each
 * get call resets the inherited fields and parses the entry at the given index into them.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintMediaMapInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * <CLSS_Capability>要求を発行した際のプリント機能付属情報取得するための機能をラップします
 */
public class CLSSCapabilityResponsePrintMediaMap extends CLSSPrintMediaMapInfo {
	// 解析用の応答データ保持
	public String xml = null;
	
	// 共通エラーメッセージ
	private String str_error ="load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

	// 解析関数
	public native int WrapperCLSSParseCapabilityResponsePrintMediaMap(String xml,int num);

	/**
	 * コンストラクタ
	 * @param xml 解析対象データ
	 */
	public CLSSCapabilityResponsePrintMediaMap(String xml){
		this.xml = xml;
	}

	/**
	 * 解析の実行、実行終了した時点で関数からも値が取得できる
	 * @param num 取得対象のインデックス
	 * @return 取得されたデータ(自身)
	 * @throws CLSS_Exception
	 */
	public CLSSPrintMediaMapInfo get(int num) throws CLSS_Exception {
		// Starts at -3 so an exception thrown before the native call returns reports that code; a
		// negative result is only logged.
		int result = -3;
		try{
			super.init();
			result = WrapperCLSSParseCapabilityResponsePrintMediaMap(this.xml, num);
			if (result < 0) Logger.error("");
		} catch (UnsatisfiedLinkError e){
			throw new CLSS_Exception(str_error);
		} catch (Exception e){
			throw new CLSS_Exception(e.toString(),result);
		}
		// Returns this object, so each later get overwrites the fields seen through earlier
		// returned references.
		return this;
	}
}

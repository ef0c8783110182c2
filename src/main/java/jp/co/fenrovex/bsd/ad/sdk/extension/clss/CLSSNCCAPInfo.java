/*
 * Asks the native layer for the access-point capability entries of a network identifier. The
 * constructor first gets the entry count, fills ais with that many empty CLSSAPCapabilityInfo
 * objects, and then makes the detail call. set writes values into one existing entry by index.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct.CLSSAPCapabilityInfo;

public class CLSSNCCAPInfo {
	
	public CLSSAPCapabilityInfo[] ais = null;
	
	public native int WrapperCLSSGetTotalNCCAP(String ssId);
	public native int WrapperCLSSGetInfoNCCAP(String ssId, int pubTotal);
	private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
	
	/***
	 * 
	 * @param ssidStr
	 * @throws CLSS_Exception 
	 */
	public CLSSNCCAPInfo(String ssidStr) throws CLSS_Exception {
		
		
		try {
			int total = WrapperCLSSGetTotalNCCAP(ssidStr);
			// A count of zero or less is treated as a failure, so ais is never left as an empty
			// array.
			if(total <= 0){
				Logger.error("");
				throw new Exception();
			}
			
			// The entries must exist before the detail call, because set only updates ais[idx] and
			// never creates it.
			ais = new CLSSAPCapabilityInfo[total];
			for(int i=0; i< total; i++ ){
				ais[i] = new CLSSAPCapabilityInfo();
			}
			
			int ret = WrapperCLSSGetInfoNCCAP(ssidStr, total);
			if(ret < 0){
				Logger.error(""+ret);
				throw new Exception();
			}
			
		} catch (Exception e) {
			// Any failure resets ais to null, so later set calls are logged and ignored.
			ais = null;
			throw new CLSS_Exception(e.toString());
		}
		catch (UnsatisfiedLinkError e) {
			throw new CLSS_Exception(str_error);
		}
	}
		
	public void set(int idx, int securityFlag, int pubLevel, int signalLevel,
			int[] channel154Mhz, int[]channel100Mhz, String ssId){
		
		if(ais == null){
			Logger.error("");
			return;
		}
		
		// An index at or past the array length is logged and ignored, not thrown.
		if(ais.length <= idx){
			Logger.error("");
			return;
		}
		
		ais[idx].set(securityFlag, pubLevel, signalLevel,
				channel154Mhz, channel100Mhz, ssId);
	}
	
}

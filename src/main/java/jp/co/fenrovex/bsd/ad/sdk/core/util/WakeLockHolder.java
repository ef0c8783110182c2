package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHolder {
	private PowerManager.WakeLock wakeLock;
	public WakeLockHolder() {
		
	}
	/**
	 * Each call releases the previously held lock before replacing it, so release() only needs to
	 * reach the latest one. Failures of acquire and release are swallowed.
	 */
	public void acquire(Context context, String tag) {
		if (wakeLock != null && wakeLock.isHeld()) {
			release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag);
		try {
			wakeLock.acquire();
		} catch (Exception e) {

		}
	}
	public void release() {
		try {
			wakeLock.release();
		} catch (Exception e) {
			
		}
	}
}

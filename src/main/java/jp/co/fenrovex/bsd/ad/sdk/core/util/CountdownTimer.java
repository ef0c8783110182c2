/*
 * Tracks a deadline as a start time plus a duration in wall-clock milliseconds, which callers poll
 * for remaining or elapsed time and expiry, or restart.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

public class CountdownTimer {
	private long startTime = 0;
	private long durationMillis = 4000;
	
	public CountdownTimer() {
		startTime = System.currentTimeMillis();
		durationMillis = 4000;
	}
	public CountdownTimer(int duration) {
		startTime = System.currentTimeMillis();
		durationMillis = duration;
	}
	
	public long remainingMillis() {
		// For example, start 1000, duration 4000 and now 3500 give 1500; once past 5000 it clamps
		// to 0.
		long millis = (startTime + durationMillis) - System.currentTimeMillis();
		return millis < 0 ? 0 : millis;
	}
	
	public void setDurationMillis(long millis) {
		durationMillis = millis;
	}
	
	public void restart(long millis) {
		startTime = System.currentTimeMillis();
		durationMillis = millis;
	}
	
	public long elapsedMillis() {
		long millis = System.currentTimeMillis() - startTime;
		return millis < 0 ? 0 : millis;
	}
	
	public boolean restartIfExpired() {
		boolean expired = false;
		long now = System.currentTimeMillis();
		// Expiry is strictly past the deadline; on expiry only the start moves to now, and the
		// duration is kept.
		if (startTime + durationMillis < now) {
			expired = true;
			startTime = now;
		}
		return expired;
	}
	
	public boolean isExpired() {
		return startTime + durationMillis < System.currentTimeMillis();
	}
}

/*
 * Keeps one dim-screen wake lock, created on the first acquire once an activity is set.
 */
package core;

import android.content.Context;
import android.os.PowerManager;

/** Keeps the device awake while the drum track plays. */
public class ScreenLock {
	private static PowerManager.WakeLock lock;

	public static synchronized void acquire() {
		if (lock == null && ActivityRef.activity != null) {
			PowerManager manager = (PowerManager) ActivityRef.activity.getSystemService(Context.POWER_SERVICE);
			lock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "drumtrack:play");
			// The lock is not reference counted, so one release frees it however many times it was
			// acquired.
			lock.setReferenceCounted(false);
		}
		// The isHeld checks skip calls that would change nothing.
		if (lock != null && !lock.isHeld()) {
			lock.acquire();
		}
	}

	public static synchronized void release() {
		if (lock != null && lock.isHeld()) {
			lock.release();
		}
	}

	public static synchronized boolean isHeld() {
		return lock != null && lock.isHeld();
	}
}

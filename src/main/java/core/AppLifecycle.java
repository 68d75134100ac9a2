package core;

import android.content.SharedPreferences;

/** State of the app across its screens. */
public class AppLifecycle {
	/** Set once start-up has loaded the first content. */
	public static boolean initialized;
	public static int openCount;
	public static String sessionId;

	public static void release() {
		ActivityRef.activity = null;
		ScreenLock.release();
	}

	public static void save(SharedPreferences.Editor editor) {
		editor.putInt("openCount", openCount);
		editor.putString("sessionId", sessionId);
	}
}

/* Stand-in for the analytics service: it records nothing. */
package core;

import android.app.Activity;

public class Analytics {
	private static final Analytics instance = new Analytics();

	public static Analytics get() {
		return instance;
	}

	public void init(Activity activity) {
	}
}

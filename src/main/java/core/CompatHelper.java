package core;

import android.app.Activity;

public class CompatHelper {
	/** An activity with an options menu. */
	public interface ActionHost {
	}

	public static void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
}

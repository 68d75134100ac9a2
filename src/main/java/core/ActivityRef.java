package core;

import android.app.Activity;

/** The activity in front, for classes that need a context. */
public class ActivityRef {
	public static Activity activity;
}

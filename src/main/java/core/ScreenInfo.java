/*
 * Gives the display width in pixels from system resources.
 */
package core;

import android.content.res.Resources;

public class ScreenInfo {
	public static int getWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}
}

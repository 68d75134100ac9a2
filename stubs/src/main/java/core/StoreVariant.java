/*
 * Stand-in for the app store's check of the installed variant. It answers as for a copy that was
 * not bought: no value matches the screen width.
 */
package core;

import android.content.Context;

public class StoreVariant {
	public int getVariantPrimary(Context context, int width) {
		return 0;
	}

	public int getVariantSecondary(Context context, int width) {
		return 0;
	}
}

/*
 * Reports the device's preferred ABI, or an empty string when none is listed.
 */
package core;

import android.os.Build;

public class DeviceInfo {
	public static String getAbi() {
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	}
}

/*
 * Stand-in for the full-screen ad shown before an export: a plain dialog marked "Ad" whose close
 * button goes on with the export.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;

public class ExportDialog {
	/** The ad's unit. */
	public static String path;

	public static void show(Activity activity, Runnable next, boolean closable) {
		new AlertDialog.Builder(activity).setTitle("Ad").setMessage("Advertisement").setCancelable(false)
				.setPositiveButton("Close", (dialog, which) -> next.run()).show();
	}
}

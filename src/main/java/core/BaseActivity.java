/*
 * Serves as the base activity that screens extend, bundling the helpers they share. The dialog
 * helpers wrap AlertDialog builders and route button presses through run(), which skips null
 * callbacks, so any callback may be left out. ListCallback, TextInputCallback and ActionCallback
 * objects get their inputs or results in fields set just before run() is called. initBase creates
 * helpItems and the shared session id, so it must run before they are used. runWithProgress moves
 * work to a background thread and comes back to the UI thread for the follow-up.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorvira.drumloopsfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The app's base screen: dialogs, lists, prompts, background work, screens and help. */
public class BaseActivity extends Activity {
	private static final String TAG = "DrumTrack";
	public int titleRes;
	public boolean restartPending;
	/**
	 * Set true in onStop; nothing in this class resets it.
	 */
	public boolean stopped;
	public HelpItems helpItems;
	private String verifiedPackage;
	/**
	 * Bound to the main looper, so tasks given to runDelayed run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** What the back key asks for. */
	protected void onBackRequested() {
		// By default the screen just closes; subclasses override onBackRequested rather than
		// onBackPressed.
		finish();
	}

	@Override
	public void onBackPressed() {
		onBackRequested();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}

	public void initBase() {
		if (titleRes != 0) {
			setTitle(titleRes);
		}
		helpItems = new HelpItems();
		// Kept in AppLifecycle, so the first screen to call initBase makes the id and later
		// screens reuse it.
		if (AppLifecycle.sessionId == null) {
			AppLifecycle.sessionId = UUID.randomUUID().toString();
		}
	}

	/** Names the package whose presence makes this copy verified. */
	public void verifyPackage(String name) {
		verifiedPackage = name;
	}

	public boolean isVerified() {
		try {
			// The lookup itself is the test: a found package returns normally, a missing one
			// throws, and any runtime exception also counts as not verified.
			getPackageManager().getPackageInfo(verifiedPackage, 0);
			return true;
		} catch (PackageManager.NameNotFoundException | RuntimeException x) {
			return false;
		}
	}

	public String getSessionId() {
		return AppLifecycle.sessionId;
	}

	public void logError(String message, Exception x) {
		Log.e(TAG, message, x);
	}

	public void logMessage(String message) {
		Log.i(TAG, message);
	}

	public void reportError(String message, Exception x) {
		logError(message, x);
		showToast(message);
	}

	public void handleError(Exception x) {
		logError("Error", x);
		// String.valueOf turns a null message into the text "null" instead of failing.
		showError("Error", String.valueOf(x.getMessage()));
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showWarning(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void showAlert(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public void showError(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void showFailure(String message, Runnable retry, Runnable cancel) {
		// Retry is the positive button and Cancel the negative one; showConfirm makes the dialog
		// non-cancelable, so one of them must be pressed.
		showConfirm("Failure", message, retry, cancel, "Retry", "Cancel", android.R.drawable.ic_dialog_alert);
	}

	public void showConfirm(String title, String message, Runnable yes, Runnable no, String yesText, String noText, int icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(yesText, (dialog, which) -> run(yes))
				.setNegativeButton(noText, (dialog, which) -> run(no));
		// Here -1 means no icon, while showDialog treats every value that is not positive as no
		// icon.
		if (icon != -1) {
			builder.setIcon(icon);
		}
		builder.show();
	}

	public void showDialog(String title, String message, Runnable ok, Runnable cancel, boolean cancelable) {
		// Passes -1 as the icon, which the overload treats as none.
		showDialog(title, message, ok, cancel, cancelable, -1);
	}

	public void showDialog(String title, String message, Runnable ok, Runnable cancel, boolean cancelable, int icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> run(ok))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> run(cancel));
		if (icon > 0) {
			builder.setIcon(icon);
		}
		builder.show();
	}

	/**
	 * The dialog buttons run their tasks through this, so callers may pass null for buttons that
	 * need no action.
	 */
	private static void run(Runnable task) {
		if (task != null) {
			task.run();
		}
	}

	public void showList(List<String> items, String title, ListCallback callback, boolean cancelable) {
		new AlertDialog.Builder(this).setTitle(title).setCancelable(cancelable)
				.setItems(items.toArray(new String[0]), (dialog, which) -> {
					callback.index = which;
					callback.item = items.get(which);
					callback.run();
				})
				.setOnCancelListener(dialog -> {
					// A cancelled dialog still runs the callback, with index -1 and a null item,
					// so callers must check index before using item.
					callback.index = -1;
					callback.item = null;
					callback.run();
				}).show();
	}

	/** Lists the items; a pick runs the item's work, then the callback. */
	public void showMenu(ArrayList<HelpItem> items, String title, ListCallback callback) {
		ArrayList<String> titles = new ArrayList<>();
		for (HelpItem item : items) {
			titles.add(item.title);
		}
		showList(titles, title, new ListCallback() {
			@Override
			public void run() {
				// A cancel (index -1) skips the action, but the outer callback still runs with the
				// same index and item.
				if (index >= 0) {
					BaseActivity.run(items.get(index).action);
				}
				callback.index = index;
				callback.item = item;
				callback.run();
			}
		}, true);
	}

	/** A text prompt: check sees the text first and refuses it by setting it to null. */
	public void showTextInput(String title, String text, TextInputCallback ok, TextInputCallback check, boolean cancelable) {
		EditText input = new EditText(this);
		input.setText(text);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(input).setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).show();
		// Setting the positive button's listener after show() keeps the dialog open when check
		// refuses the text; a listener given to the builder would dismiss it on every press.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
			if (check != null) {
				check.text = input.getText().toString();
				check.run();
				// A refusal marks the field with an error and leaves the dialog up for another
				// try.
				if (check.text == null) {
					input.setError("Not possible");
					return;
				}
			}
			// The dismiss comes first, and ok reads the text from the field afresh rather than
			// taking check's copy.
			dialog.dismiss();
			ok.text = input.getText().toString();
			ok.run();
		});
	}

	/** Runs work off the UI thread, then done on it with work's results. */
	@SuppressWarnings("deprecation")
	public void runWithProgress(String message, ActionCallback work, ActionCallback done) {
		// An indeterminate spinner shows from before the work starts until the UI thread dismisses
		// it, just before done runs.
		ProgressDialog progress = ProgressDialog.show(this, "", message, true);
		ThreadUtils.runAsync(() -> {
			// work runs on the background thread, so it must not touch views.
			work.run();
			runOnUiThread(() -> {
				progress.dismiss();
				// Only success, error and usedDefault are copied from work to done; target is not
				// carried over.
				done.success = work.success;
				done.error = work.error;
				done.usedDefault = work.usedDefault;
				done.run();
			});
		});
	}

	public void runDelayed(Runnable task, long delay) {
		handler.postDelayed(task, delay);
	}

	public void startScreen(Class<?> screen) {
		startActivity(new Intent(this, screen));
	}

	public void startScreen(Class<?> screen, int requestCode) {
		startActivityForResult(new Intent(this, screen), requestCode);
	}

	/** Lets the user pick a file that ends with one of the filters; it comes back under requestCode. */
	public void showSequenceChooser(String title, File startDir, int requestCode, String[] filters) {
		// The chosen path comes back in the result intent under FileBrowser.PATH, which
		// pathFromIntent reads.
		startActivityForResult(new Intent(this, FileBrowser.class).putExtra(FileBrowser.TITLE, title)
				.putExtra(FileBrowser.DIR, startDir.getAbsolutePath()).putExtra(FileBrowser.FILTERS, filters), requestCode);
	}

	public String pathFromIntent(Intent data) {
		// A null intent yields a null path.
		return data == null ? null : data.getStringExtra(FileBrowser.PATH);
	}

	public void openUrl(String url) {
		try {
			// Starting an activity when nothing handles the URI throws ActivityNotFoundException,
			// a runtime exception, so the user gets a short toast instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (RuntimeException x) {
			showToast("Can't open " + url);
		}
	}

	/** The store that sells the full version. */
	public AppInfo getAppInfo() {
		return new AppInfo("App store", android.R.drawable.ic_dialog_info);
	}

	/** The app's page in the store. */
	private String storeUrl() {
		return "market://details?id=" + getPackageName();
	}

	/** Tries again to open the full version in its store. */
	public void retryLaunch() {
		openUrl(storeUrl());
	}

	public Button findButton(int id) {
		return findViewById(id);
	}

	public ImageButton findImageButton(int id) {
		return findViewById(id);
	}

	public CheckBox findCheckBox(int id) {
		return findViewById(id);
	}

	public boolean isChecked(View view) {
		// Throws ClassCastException when the view is not a CheckBox.
		return ((CheckBox) view).isChecked();
	}

	public boolean isCheckedById(int id) {
		return findCheckBox(id).isChecked();
	}

	/**
	 * Stops at the first null; an empty array gives false.
	 */
	public boolean anyNull(Object[] objects) {
		for (Object object : objects) {
			if (object == null) {
				return true;
			}
		}
		return false;
	}

	/** A folder of the app's on external storage, made if needed; null without storage. */
	public String externalDir(String name) {
		File dir = FileUtils.externalFile(name);
		// The result of mkdirs is ignored and isDirectory decides the outcome, so a folder that
		// already exists also counts.
		dir.mkdirs();
		return dir.isDirectory() ? dir.getAbsolutePath() : null;
	}

	public String soundFontDirName() {
		return FileUtils.fileName(AppSettings.soundFontsDir);
	}

	/** The first content is in place: start-up is done. */
	public void onContentLoaded() {
		AppLifecycle.initialized = true;
		// Asks for the options menu to be rebuilt now that initialized is true.
		invalidateOptionsMenu();
	}

	/**
	 * Name and icon resource of the store entry, fixed at construction.
	 */
	public static class AppInfo {
		private final String name;
		private final int icon;

		AppInfo(String name, int icon) {
			this.name = name;
			this.icon = icon;
		}

		public String getName() {
			return name;
		}

		public int getIcon() {
			return icon;
		}
	}

	/** The entries of the help menu. */
	public class HelpItems {
		private void showHelpText(String text) {
			// The help layout's resource id doubles as the request code for the help screen.
			startActivityForResult(new Intent(BaseActivity.this, HelpScreen.class).putExtra(HelpScreen.TEXT, text), R.layout.activity_help);
		}

		public HelpItem introItem() {
			return new HelpItem("Introduction", "How the app works", android.R.drawable.ic_menu_help, () -> showHelpText(
					"Build a drum track out of drum loops: tap the empty slot to add a loop, double-tap a loop for its menu, "
							+ "open Edit to select, copy, paste and delete loops, and press play to hear the track."), Colors.accent);
		}

		public HelpItem tipsItem() {
			return new HelpItem("Tips", "Tips and tricks", android.R.drawable.ic_menu_info_details, () -> showHelpText(
					"Long-press the tempo button for nearby tempos. Long-press Save to save under a name. "
							+ "Tick Loop to play the track over and over."), Colors.accent);
		}

		public HelpItem rateItem() {
			// Opens the same store page that retryLaunch opens.
			return new HelpItem("Rate", "Rate the app", android.R.drawable.btn_star, () -> openUrl(storeUrl()), Colors.accent);
		}

		public HelpItem shareItem() {
			return new HelpItem("Share", "Tell a friend", android.R.drawable.ic_menu_share, () -> {
				Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ": " + storeUrl());
				startActivity(Intent.createChooser(intent, "Share"));
			}, Colors.accent);
		}

		public HelpItem contactItem() {
			// The mailto URI names no recipient; only the subject is filled in.
			return new HelpItem("Contact", "Write to us", android.R.drawable.ic_dialog_email, () -> startActivity(new Intent(Intent.ACTION_SENDTO,
					Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))), Colors.accent);
		}

		/** Opens the document that ships as an asset, copied into dir. */
		public HelpItem documentItem(File dir, String name) {
			// The title is the name as FileUtils.nameOf returns it, and the subtitle is the full
			// name.
			return new HelpItem(FileUtils.nameOf(name), name, android.R.drawable.ic_menu_agenda, () -> {
				File file = new File(dir, name);
				try {
					// The asset is copied again on each tap, then read back and joined with
					// newlines; any failure in copying or reading goes to handleError's dialog.
					FileUtils.copyAsset(BaseActivity.this, name, file.getAbsolutePath());
					showHelpText(String.join("\n", FileUtils.readLines(file, "")));
				} catch (Exception x) {
					handleError(x);
				}
			}, Colors.accent);
		}

		public HelpItem aboutItem() {
			return new HelpItem("About", "Version", android.R.drawable.ic_menu_info_details, () -> {
				String version = "";
				try {
					// When the package lookup fails, the dialog still opens with an empty version.
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException x) {
					logError("About", x);
				}
				showAlert(getString(R.string.app_name), "Version " + version);
			}, Colors.accent);
		}
	}
}

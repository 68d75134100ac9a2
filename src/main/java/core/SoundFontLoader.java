package core;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks the bundled loop library (a zip of MIDI loops) and writes its list file. */
public class SoundFontLoader {
	private final Activity activity;
	private final File appDir;
	private final File listFile;

	public SoundFontLoader(Activity activity, String baseDir, File appDir, File listFile) {
		this.activity = activity;
		this.appDir = appDir;
		this.listFile = listFile;
	}

	/** Unpacks the loops into the app's folder and lists each in the list file, with the prefix. */
	public void load(InputStream input, String name, String prefix, ActionCallback done) {
		StringBuilder list = new StringBuilder();
		try (ZipInputStream zip = new ZipInputStream(input)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					File file = new File(appDir, new File(entry.getName()).getName());
					FileUtils.copy(zip, file);
					list.append(prefix).append(file.getAbsolutePath()).append('\n');
				}
			}
			FileUtils.writeText(listFile, list.toString());
			done.success = true;
		} catch (IOException x) {
			done.success = false;
			done.error = new LoadError("Could not unpack " + name + ": " + x.getMessage());
		}
		activity.runOnUiThread(done);
	}
}

/*
 * Static helpers for paths, folders and plain files. Relative paths resolve against external
 * storage, line reads fall back to an empty list, and copies stream an asset or input to a file
 * after creating the target folder.
 */
package core;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	public static String joinPath(String dir, String name) {
		return new File(dir, name).getAbsolutePath();
	}

	/** A file or folder on external storage. */
	public static File externalFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/** An absolute path as it is, a relative one on external storage. */
	public static File fileOf(String path) {
		File file = new File(path);
		// For example, "loops/a.mid" becomes that path under external storage, while
		// "/sdcard/a.mid" is kept as it is.
		return file.isAbsolute() ? file : externalFile(path);
	}

	public static File childFile(File dir, String name) {
		return new File(dir, name);
	}

	public static File toFile(String path) {
		// An empty path gives null rather than a File.
		return StringUtils.isEmpty(path) ? null : new File(path);
	}

	public static void mkdirs(File[] dirs) {
		for (File dir : dirs) {
			dir.mkdirs();
		}
	}

	/** Makes the folder that is to hold the file. */
	public static void prepare(File dir, File file) {
		dir.mkdirs();
		// There are two calls because dir need not be the file's parent.
		file.getParentFile().mkdirs();
	}

	public static boolean exists(String path) {
		return !StringUtils.isEmpty(path) && new File(path).exists();
	}

	public static String fileName(String path) {
		return path == null ? "" : new File(path).getName();
	}

	/** The file name without its extension. */
	public static String nameOf(String path) {
		String name = fileName(path);
		int dot = name.lastIndexOf('.');
		// The check dot > 0 keeps a name that starts with a dot whole: ".mid" stays ".mid", and
		// "a.b.mid" gives "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The file's non-empty lines that start with prefix; none when it can't be read. */
	public static ArrayList<String> readLines(File file, String prefix) {
		ArrayList<String> lines = new ArrayList<>();
		if (file == null || !file.isFile()) {
			return lines;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are dropped even when the prefix is empty, so an empty prefix
				// returns every non-blank line.
				if (!line.trim().isEmpty() && line.startsWith(prefix)) {
					lines.add(line);
				}
			}
		} catch (IOException x) {
			// A failed read returns nothing rather than the lines read so far.
			lines.clear();
		}
		return lines;
	}

	public static void writeText(File file, String text) throws IOException {
		try (OutputStream output = new FileOutputStream(file)) {
			output.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static String defaultPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Makes the folder of each path in the list. */
	public static void createAll(List<String> paths) {
		for (String path : paths) {
			File parent = new File(path).getParentFile();
			// A bare name has no parent folder and is skipped.
			if (parent != null) {
				parent.mkdirs();
			}
		}
	}

	public static InputStream openAsset(Context context, String name) throws IOException {
		return context.getAssets().open(name);
	}

	public static void copyAsset(Context context, String name, String path) throws IOException {
		try (InputStream input = openAsset(context, name)) {
			// The input is closed here, since copy closes only the output it opens.
			copy(input, new File(path));
		}
	}

	public static void copy(InputStream input, File file) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream output = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			// Copies in 8 KB chunks until read reports the end with -1.
			while ((count = input.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
		}
	}
}

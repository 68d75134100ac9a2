/*
 * Lists a folder's subfolders and matching files and acts on a tap. A folder opens in place. A
 * file is either returned as a PATH result when the intent carried DIR, or is read as a loop
 * through FileChooserState.pick. Without extras, the title, filters and start folder come from
 * FileChooserState.
 */
package core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvira.drumloopsfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders. Opened with a folder and filters it returns the picked file's path (the drum
 * track chooser); else it picks a loop for FileChooserState's callback, from FileChooserState.startDir.
 */
public class FileBrowser extends Activity {
	public static final String TITLE = "title";
	public static final String DIR = "dir";
	public static final String FILTERS = "filters";
	public static final String PATH = "path";
	public static DrumTrack drumTrack;
	/**
	 * Kept parallel to the shown names, so a list position picks the right file.
	 */
	private final ArrayList<File> files = new ArrayList<>();
	private String[] filters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_sequence);
		Intent intent = getIntent();
		String title = intent.getStringExtra(TITLE);
		filters = intent.getStringArrayExtra(FILTERS);
		if (filters == null) {
			filters = new String[]{FileChooserState.name};
		}
		setTitle(title != null ? title : FileChooserState.path);
		ListView list = findViewById(R.id.fileList);
		list.setOnItemClickListener((parent, view, position, id) -> open(files.get(position)));
		String dir = intent.getStringExtra(DIR);
		show(dir != null ? new File(dir) : FileChooserState.startDir);
	}

	private void show(File dir) {
		files.clear();
		ArrayList<String> names = new ArrayList<>();
		// A ".." entry leads up, except at the root, which has no parent.
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("..");
		}
		File[] children = dir.listFiles();
		// listFiles gives null when the folder can't be read, and then only the ".." entry shows.
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory() || matches(child.getName())) {
					files.add(child);
					names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
				}
			}
		}
		((TextView) findViewById(R.id.fileTitle)).setText(dir.getAbsolutePath());
		((ListView) findViewById(R.id.fileList)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean matches(String name) {
		for (String filter : filters) {
			// Only the name is lower-cased, so a filter must be given in lower case to match.
			if (name.toLowerCase().endsWith(filter)) {
				return true;
			}
		}
		return false;
	}

	private void open(File file) {
		if (file.isDirectory()) {
			show(file);
		} else if (getIntent().hasExtra(DIR)) {
			setResult(RESULT_OK, new Intent().putExtra(PATH, file.getAbsolutePath()));
			finish();
		} else {
			FileChooserState.pick(this, file);
		}
	}
}

/*
 * Collects sound font paths from the default font, the recent folders and the .sf2 files of the
 * storage folder, skipping missing and repeated paths. It lists them above the kits of the loaded
 * font in one list. A tap picks by position: positions below the font count load that font, later
 * ones select a kit, and either way the list is rebuilt and the track marked dirty.
 */
package core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/** Lists the sound fonts the app knows and the kits of the loaded one; a pick loads it. */
public class SoundFontSettings extends Activity {
	public static DrumTrack drumTrack;
	private final ArrayList<String> fonts = new ArrayList<>();
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setOnItemClickListener((parent, view, position, id) -> pick(position));
		setContentView(list);
		setResult(RESULT_OK);
		show();
	}

	private void show() {
		fonts.clear();
		add(AppSettings.defaultSoundFont());
		for (String path : AppSettings.recentDirs) {
			add(path);
		}
		// A storage folder that is unset or can't be listed gives null, and both cases count as no
		// files.
		File[] files = AppSettings.Storage.dir == null ? null : new File(AppSettings.Storage.dir).listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().toLowerCase().endsWith(".sf2")) {
				add(file.getAbsolutePath());
			}
		}
		ArrayList<String> items = new ArrayList<>();
		for (String path : fonts) {
			items.add("Sound font: " + FileUtils.nameOf(path));
		}
		ArrayList<String> kits = drumTrack.getSequences();
		for (int i = 0; i < kits.size(); i++) {
			items.add("Kit " + (i + 1) + ": " + kits.get(i));
		}
		setTitle(FileUtils.nameOf(drumTrack.sequence.path) + " - Kit " + drumTrack.getSequenceIndex());
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
	}

	private void add(String path) {
		if (FileUtils.exists(path) && !fonts.contains(path)) {
			fonts.add(path);
		}
	}

	private void pick(int position) {
		// Fonts fill the first positions. With two fonts, position 3, shown as "Kit 2", passes 3 -
		// 2 = 1 to setPosition.
		if (position < fonts.size()) {
			if (!drumTrack.loadSoundFont(fonts.get(position), true)) {
				setTitle("Could not load " + FileUtils.fileName(fonts.get(position)));
				return;
			}
		} else {
			drumTrack.setPosition(position - fonts.size());
		}
		drumTrack.dirty = true;
		show();
	}
}

package core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvira.drumloopsfree.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The loop chooser: its static fields hold what the choosers start from and hand back to. As a
 * screen, it lists the loops of the list file in dir.
 */
public class FileChooserState extends Activity {
	/** The chooser's title. */
	public static String path;
	public static File dir;
	/** The loop files' extension. */
	public static String name;
	public static DrumTrack owner;
	public static ActionCallback callback;
	public static File startDir;

	/** Reads the picked loop and hands it to the callback. */
	static void pick(Activity screen, File file) {
		try {
			callback.target = Note.read(file);
			callback.success = true;
			callback.run();
			screen.setResult(RESULT_OK);
			screen.finish();
		} catch (IOException x) {
			new android.app.AlertDialog.Builder(screen).setTitle(file.getName()).setMessage(x.getMessage())
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_sequence);
		setTitle(path);
		final ArrayList<String> loops = FileUtils.readLines(dir, "");
		ArrayList<String> names = new ArrayList<>();
		for (String loop : loops) {
			names.add(FileUtils.nameOf(loop));
		}
		((TextView) findViewById(R.id.fileTitle)).setText(dir.getAbsolutePath());
		ListView list = findViewById(R.id.fileList);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener((parent, view, position, id) -> pick(this, new File(loops.get(position))));
	}
}

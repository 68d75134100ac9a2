/*
 * Shows one checkbox row per bar of the static pattern, checked when that bar is not muted.
 * Tapping a row flips the bar's muted flag, has the drum track apply the change and runs
 * onChanged. All three static fields must be set before the screen starts.
 */
package core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/** The bars of a pattern: a ticked bar plays, an unticked one keeps its time silent. */
public class PatternEditor extends Activity {
	public static DrumTrack drumTrack;
	public static Pattern pattern;
	public static Runnable onChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(pattern.getTitle());
		ArrayList<String> bars = new ArrayList<>();
		for (int i = 0; i < pattern.getNotes().size(); i++) {
			bars.add("Bar " + (i + 1));
		}
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, bars));
		for (int i = 0; i < bars.size(); i++) {
			list.setItemChecked(i, !pattern.getNotes().get(i).muted);
		}
		list.setOnItemClickListener((parent, view, position, id) -> {
			// The list has already toggled the check when the listener runs, so an unchecked row
			// means muted.
			pattern.getNotes().get(position).muted = !list.isItemChecked(position);
			drumTrack.applyChange();
			onChanged.run();
		});
		setContentView(list);
	}
}

package core;

import java.util.ArrayList;

/** One place of the drum track: a loop as its bars, played repeat times. */
public class Pattern {
	private final ArrayList<Note> notes = new ArrayList<>();
	public int repeat = 1;
	/** The cymbal key struck at the start of each play, 0 for none. */
	public int cymbal;
	/** Percent that the loop's velocities are reduced by; 100 mutes it. */
	public int reduction;
	public boolean selected;

	public Pattern() {
	}

	public Pattern(Note loop) {
		notes.addAll(loop.bars());
	}

	public Note getNote() {
		return notes.isEmpty() ? null : notes.get(0);
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public String getTitle() {
		Note note = getNote();
		return note == null ? "+" : note.name + (repeat > 1 ? " x" + repeat : "");
	}

	/** Ticks of one play. */
	public int length() {
		int length = 0;
		for (Note note : notes) {
			length += note.length;
		}
		return length;
	}

	public Pattern copy() {
		Pattern copy = new Pattern();
		for (Note note : notes) {
			Note bar = new Note();
			bar.path = note.path;
			bar.name = note.name;
			bar.bar = note.bar;
			bar.length = note.length;
			bar.events = note.events;
			bar.muted = note.muted;
			copy.notes.add(bar);
		}
		copy.repeat = repeat;
		copy.cymbal = cymbal;
		copy.reduction = reduction;
		return copy;
	}
}

package core;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/** A drum loop read from a standard MIDI file, or one bar of it. Ticks are in Player.PPQ. */
public class Note {
	public String path;
	public String name;
	/** Ticks of the loop, whole bars. */
	public int length;
	/** {tick, key, velocity} of each note-on, in order. */
	public ArrayList<int[]> events = new ArrayList<>();
	public int bar = -1;
	/** A muted bar keeps its time and plays nothing. */
	public boolean muted;

	public static final int BAR = Player.PPQ * 4;

	/** Reads the note-ons of every track of a standard MIDI file. */
	public static Note read(File file) throws IOException {
		Note note = new Note();
		note.path = file.getAbsolutePath();
		note.name = FileUtils.nameOf(note.path);
		int end = 0;
		try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
			if (input.readInt() != 0x4D546864) {
				throw new IOException("Not a MIDI file: " + file.getName());
			}
			input.skipBytes(input.readInt() - 4);
			int tracks = input.readUnsignedShort();
			int division = input.readUnsignedShort();
			if (division == 0 || (division & 0x8000) != 0) {
				throw new IOException("Unsupported time division in " + file.getName());
			}
			for (int t = 0; t < tracks; t++) {
				if (input.readInt() != 0x4D54726B) {
					throw new IOException("Bad track in " + file.getName());
				}
				byte[] data = new byte[input.readInt()];
				input.readFully(data);
				end = Math.max(end, readTrack(data, division, note.events));
			}
		}
		note.events.sort((a, b) -> a[0] - b[0]);
		note.length = Math.max(1, (end + BAR - 1) / BAR) * BAR;
		return note;
	}

	/** Adds the track's note-ons and gives its end tick. */
	private static int readTrack(byte[] data, int division, ArrayList<int[]> events) {
		int i = 0, tick = 0, status = 0;
		while (i < data.length) {
			int delta = 0, b;
			do {
				b = data[i++] & 0xFF;
				delta = (delta << 7) | (b & 0x7F);
			} while ((b & 0x80) != 0);
			tick += delta;
			int first = data[i] & 0xFF;
			if (first >= 0x80) {
				status = first;
				i++;
			}
			if (status == 0xFF || status == 0xF0 || status == 0xF7) {
				if (status == 0xFF) {
					i++;
				}
				int length = 0;
				do {
					b = data[i++] & 0xFF;
					length = (length << 7) | (b & 0x7F);
				} while ((b & 0x80) != 0);
				i += length;
				status = 0;
				continue;
			}
			int type = status & 0xF0;
			int key = data[i++] & 0x7F;
			int velocity = type == 0xC0 || type == 0xD0 ? 0 : data[i++] & 0x7F;
			if (type == 0x90 && velocity > 0) {
				events.add(new int[]{(int) ((long) tick * Player.PPQ / division), key, velocity});
			}
		}
		return (int) ((long) tick * Player.PPQ / division);
	}

	/** The loop cut into bars. */
	public ArrayList<Note> bars() {
		ArrayList<Note> bars = new ArrayList<>();
		for (int start = 0; start < length; start += BAR) {
			Note bar = new Note();
			bar.path = path;
			bar.name = name;
			bar.bar = start / BAR;
			bar.length = BAR;
			for (int[] event : events) {
				if (event[0] >= start && event[0] < start + BAR) {
					bar.events.add(new int[]{event[0] - start, event[1], event[2]});
				}
			}
			bars.add(bar);
		}
		return bars;
	}
}

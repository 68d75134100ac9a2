/*
 * Writes the static drum track, which must be set before the screen starts, to a one-track MIDI
 * file named after the track, then shows the path or the error. write turns each note into sorted
 * note-on and note-off events inside header and track chunks, and writeDelta encodes the gaps
 * between them.
 */
package core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Writes the drum track out as a standard MIDI file in the MIDI export folder and says where. */
public class ExportScreen extends Activity {
	public static DrumTrack drumTrack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Export");
		TextView text = new TextView(this);
		File file = new File(AppSettings.soundFontsDir, drumTrack.getName() + ".mid");
		try {
			file.getParentFile().mkdirs();
			write(file);
			text.setText("Exported to " + file.getAbsolutePath());
		} catch (IOException x) {
			text.setText("Could not export to " + file.getAbsolutePath() + ": " + x.getMessage());
		}
		setContentView(text);
	}

	/** A type 0 file on the drum channel: tempo, then each note for a sixteenth. */
	private void write(File file) throws IOException {
		ArrayList<int[]> events = new ArrayList<>();
		for (int[] note : drumTrack.events()) {
			events.add(new int[]{note[0], 0x99, note[1], note[2]});
			// Each note ends a sixteenth later, at PPQ 480 / 4 = 120 ticks after its start.
			events.add(new int[]{note[0] + Player.PPQ / 4, 0x89, note[1], 0});
		}
		// Events are ordered by tick and then by status, so at one tick a note-off (0x89) comes
		// before a note-on (0x99) and a key struck again is not cut off at once.
		events.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// This is microseconds per quarter note: 120 bpm gives 500000, which is written as three
		// big-endian bytes.
		int tempo = 60000000 / drumTrack.getBpm();
		bytes.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
		int tick = 0;
		for (int[] event : events) {
			writeDelta(bytes, event[0] - tick);
			tick = event[0];
			bytes.write(new byte[]{(byte) event[1], (byte) event[2], (byte) event[3]});
		}
		// Pads the end-of-track event out to the track length, and is zero when the last event
		// already reaches it.
		writeDelta(bytes, Math.max(0, drumTrack.length() - tick));
		bytes.write(new byte[]{(byte) 0xFF, 0x2F, 0});
		try (DataOutputStream output = new DataOutputStream(new FileOutputStream(file))) {
			output.writeInt(0x4D546864);
			output.writeInt(6);
			output.writeShort(0);
			output.writeShort(1);
			output.writeShort(Player.PPQ);
			output.writeInt(0x4D54726B);
			output.writeInt(bytes.size());
			bytes.writeTo(output);
		}
	}

	/**
	 * Writes a variable-length quantity with seven bits per byte and the high bit set on all but
	 * the last byte. For 200, buffer becomes 0x4881, which writes 0x81 and then 0x48.
	 */
	private static void writeDelta(ByteArrayOutputStream bytes, int value) {
		int buffer = value & 0x7F;
		while ((value >>= 7) > 0) {
			buffer = (buffer << 8) | 0x80 | (value & 0x7F);
		}
		while (true) {
			bytes.write(buffer & 0xFF);
			if ((buffer & 0x80) == 0) {
				break;
			}
			buffer >>= 8;
		}
	}
}

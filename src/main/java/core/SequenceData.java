package core;

import java.util.ArrayList;

/** What a drum track file holds. */
public class SequenceData {
	public int bpm = MathUtils.BASE_BPM;
	/** The sound font. */
	public String path = "";
	/** The kit of the sound font. */
	public int index;
	/** The folder of the track file. */
	public String folder;
	/** The track file, null until saved. */
	public String file;
	/** Bit i set: effect i on. */
	public int fx;
	public ArrayList<Pattern> patterns = new ArrayList<>();

	public Pattern firstPattern() {
		return patterns.isEmpty() ? null : patterns.get(0);
	}
}

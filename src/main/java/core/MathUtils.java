package core;

import java.util.ArrayList;

public class MathUtils {
	/** The tempo that the player's speed factor 1 stands for. */
	public static final int BASE_BPM = 120;

	/** Seconds of one beat at the given tempo. */
	public static float toSpeed(int bpm) {
		return 60.0F / bpm;
	}

	/** The player's speed factor for a tempo, to two decimals. */
	public static float roundSpeed(int bpm) {
		return Math.round(bpm * 100.0F / BASE_BPM) / 100.0F;
	}

	public static ArrayList<String> toStrings(int[] values) {
		ArrayList<String> list = new ArrayList<>();
		for (int value : values) {
			list.add(String.valueOf(value));
		}
		return list;
	}

	/** General MIDI cymbal keys: crash 1, ride 1, chinese, splash, crash 2. */
	public static class CYMBALS {
		public static final int[] values = {49, 51, 52, 55, 57};
	}
}

/*
 * Stand-in for the native sound engine (a SoundFont synthesizer library) that Player.loadNative
 * looks for in the app's native library folder. It keeps what it is told and makes no sound.
 */
package core;

import java.io.File;

public class SoundEngine {
	private static boolean loaded;
	private static String font;
	private static int program;
	private static int volume = 100;
	private static int effects;
	private static int notes;

	public static boolean load(String libraryDir) {
		loaded = true;
		return true;
	}

	public static boolean loadFont(String path) {
		font = new File(path).isFile() ? path : null;
		return font != null;
	}

	public static void setProgram(int value) {
		program = value;
	}

	public static void setVolume(int value) {
		volume = value;
	}

	public static void setEffects(int mask) {
		effects = mask;
	}

	public static void noteOn(int key, int velocity) {
		if (loaded && font != null && velocity > 0 && volume > 0) {
			notes++;
		}
	}

	public static void release() {
		loaded = false;
	}
}

/*
 * Holds app-wide settings as static fields with their defaults, plus the storage folder and
 * default sound font path that defaultSoundFont reads.
 */
package core;

import java.util.ArrayList;

/** Settings MainActivity keeps in its preferences. */
public class AppSettings {
	public static boolean autoSave;
	public static int bpmMin = 50;
	public static int bpmMax = 250;
	public static String currentSoundFont;
	public static int extra;
	public static int fxMode;
	public static boolean keepScreenOn = true;
	public static int lastIndex = -1;
	public static String lastSoundFont;
	public static boolean loopEnabled = true;
	public static int maxHistory = 50;
	/** The sound font files used before. */
	public static ArrayList<String> recentDirs = new ArrayList<>();
	public static String recentRaw;
	public static int selectedFx;
	public static String sequencesDir;
	public static String soundFontPaths;
	public static String soundFontsDir;
	public static int volumeLevel = 100;

	/**
	 * Returns whatever SoundFont.filePath holds, which starts null until something assigns it.
	 */
	public static String defaultSoundFont() {
		return Storage.SoundFont.filePath;
	}

	public static class Storage {
		public static String dir;

		public static class SoundFont {
			/**
			 * Only the file name has a default; dir and filePath start null.
			 */
			public static String fileName = "drums.sf2";
			public static String filePath;
		}
	}
}

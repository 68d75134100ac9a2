package core;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The drum track: its patterns, selection, clipboard, file and what it hands the player. */
public class DrumTrack {
	public enum Position {AtEnd, AfterSelected, BeforeSelected}

	public static final String FILE_FILTER = ".dtrack";
	private static final String HEADER = "drumtrack 1";
	public static final SequenceData DEFAULT = new SequenceData();
	public static final DrumTrack LEGACY = new DrumTrack(null, null, null, null, null, null);

	public SequenceData sequence;
	/** The list file of the loop library. */
	public File soundFontFile;
	public boolean looping;
	/** The player's events are older than the track. */
	public boolean modified;
	/** A sub-screen changed the track. */
	public boolean dirty;

	private final Player player;
	private final GraphDrawer drawer;
	private final String tracksDir;
	private final ArrayList<Pattern> clipboard = new ArrayList<>();
	private final ArrayList<String> kits = new ArrayList<>();
	private String soundFontPath;
	private boolean started;
	private int playIndex = -1;
	private int position;

	public DrumTrack(Player player, GraphDrawer drawer, String baseDir, String appDir, String subDir, String tracksDir) {
		this.player = player;
		this.drawer = drawer;
		this.tracksDir = tracksDir;
		if (drawer != null) {
			drawer.track = this;
		} else {
			sequence = DEFAULT;
		}
	}

	private ArrayList<Pattern> patterns() {
		return sequence == null ? new ArrayList<>() : sequence.patterns;
	}

	// ---- playback ----

	/** The events {tick, key, velocity} of the whole track, each pattern repeat times. */
	public ArrayList<int[]> events() {
		ArrayList<int[]> events = new ArrayList<>();
		int tick = 0;
		for (Pattern pattern : patterns()) {
			for (int r = 0; r < pattern.repeat; r++) {
				if (pattern.cymbal != 0) {
					events.add(new int[]{tick, pattern.cymbal, 100 - pattern.reduction});
				}
				for (Note bar : pattern.getNotes()) {
					for (int[] event : bar.muted ? new ArrayList<int[]>() : bar.events) {
						events.add(new int[]{tick + event[0], event[1], event[2] * (100 - pattern.reduction) / 100});
					}
					tick += bar.length;
				}
			}
		}
		return events;
	}

	public int length() {
		return startTick(patterns().size());
	}

	private int startTick(int index) {
		int tick = 0;
		for (int i = 0; i < index && i < patterns().size(); i++) {
			tick += patterns().get(i).length() * patterns().get(i).repeat;
		}
		return tick;
	}

	/** The index of the pattern that plays at a tick. */
	public int indexAt(int tick) {
		int start = 0;
		for (int i = 0; i < patterns().size(); i++) {
			start += patterns().get(i).length() * patterns().get(i).repeat;
			if (tick < start) {
				return i;
			}
		}
		return patterns().size() - 1;
	}

	private void rebuild() {
		if (player != null) {
			player.setTrack(events(), length());
			player.speedFactor = MathUtils.roundSpeed(getBpm());
		}
		modified = false;
	}

	public void startTrack() {
		rebuild();
		player.setPosition(0);
		playIndex = patterns().isEmpty() ? -1 : 0;
		started = true;
	}

	public boolean isStarted() {
		return started;
	}

	/** Plays one pattern alone, in a loop when asked. */
	public boolean startPattern(Pattern pattern, boolean loop) {
		int index = patterns().indexOf(pattern);
		if (index < 0 || pattern.getNote() == null) {
			return false;
		}
		if (modified) {
			rebuild();
		}
		started = false;
		playIndex = index;
		player.setRange(startTick(index), startTick(index + 1));
		player.setPosition(startTick(index));
		player.setLoop(loop);
		return player.begin();
	}

	/** Moves playback to a pattern. */
	public void playPattern(Pattern pattern) {
		int index = patterns().indexOf(pattern);
		if (index >= 0) {
			playIndex = index;
			player.setPosition(startTick(index));
		}
	}

	/** Sets the play index from a player position; wrapped, positions past the end start over. */
	public void setPlayIndex(int pos, boolean wrapped) {
		int length = length();
		if (length == 0) {
			playIndex = -1;
			return;
		}
		playIndex = indexAt(wrapped ? pos % length : Math.min(pos, length - 1));
		if (drawer != null) {
			drawer.redraw();
		}
	}

	/** The start tick of the current pattern. */
	public int getIndex() {
		Pattern pattern = getSelectedPattern();
		return startTick(pattern == null ? Math.max(0, playIndex) : patterns().indexOf(pattern));
	}

	/** Puts the player at the start of the pattern of the play index. */
	public void updatePatternState() {
		if (modified) {
			rebuild();
		}
		player.setPosition(startTick(Math.max(0, playIndex)));
		if (drawer != null) {
			drawer.redraw();
		}
	}

	/** Sets the sequence's events in the player, looping or not; false when it can't. */
	public boolean save(SequenceData data, boolean loop) {
		if (player == null || data != sequence) {
			return false;
		}
		rebuild();
		player.setLoop(loop);
		return true;
	}

	public boolean isWrapped() {
		return looping;
	}

	public void reloadPatterns() {
		rebuild();
		if (drawer != null) {
			drawer.reload();
			drawer.redraw();
		}
	}

	public int getBpm() {
		return sequence == null ? MathUtils.BASE_BPM : sequence.bpm;
	}

	/** False when the tempo stays; the player takes it at its next start. */
	public boolean setBpm(int bpm) {
		if (sequence == null || sequence.bpm == bpm) {
			return false;
		}
		sequence.bpm = bpm;
		modified = true;
		return true;
	}

	/** The name of the sound font that plays, shown in the title. */
	public String getDuration() {
		return player == null ? "" : FileUtils.nameOf(player.loadedPath);
	}

	// ---- effects and sound font ----

	public void setFx(boolean distortion, boolean flanger, boolean reverb, boolean chorus) {
		sequence.fx = (distortion ? 1 : 0) | (flanger ? 2 : 0) | (reverb ? 4 : 0) | (chorus ? 32 : 0);
	}

	public void applyFx() {
		if (player != null && sequence != null) {
			player.setEffects(sequence.fx);
		}
	}

	public boolean isFxEnabled(int index) {
		return sequence != null && (sequence.fx & (1 << index)) != 0;
	}

	public boolean hasEffects() {
		return sequence != null && sequence.fx != 0;
	}

	/** Loads a sound font into the player and reads its kits; false when it is no sound font. */
	public boolean loadSoundFont(String path, boolean firstKit) {
		ArrayList<String> names = readKits(path);
		if (names == null || !player.loadFont(path)) {
			return false;
		}
		synchronized (kits) {
			kits.clear();
			kits.addAll(names);
		}
		player.loadedPath = path;
		if (sequence != null) {
			sequence.path = path;
		}
		StringUtils.removeFrom(AppSettings.recentDirs, path);
		AppSettings.recentDirs.add(0, path);
		if (firstKit) {
			setPosition(0);
		}
		return true;
	}

	/** The preset names of a SoundFont 2 file, or null. */
	static ArrayList<String> readKits(String path) {
		try (DataInputStream input = new DataInputStream(new FileInputStream(path))) {
			if (input.readInt() != 0x52494646) {
				return null;
			}
			input.readInt();
			if (input.readInt() != 0x7366626B) {
				return null;
			}
			while (true) {
				int id = input.readInt();
				int size = Integer.reverseBytes(input.readInt());
				if (id == 0x4C495354) {
					input.readInt();
				} else if (id == 0x70686472) {
					ArrayList<String> names = new ArrayList<>();
					byte[] record = new byte[38];
					for (int i = 0; i < size / 38 - 1; i++) {
						input.readFully(record);
						names.add(new String(record, 0, 20, "ISO-8859-1").trim());
					}
					return names;
				} else {
					input.skipBytes(size + (size & 1));
				}
			}
		} catch (IOException x) {
			return null;
		}
	}

	/** Selects a kit of the sound font; the sequence's index keeps the kit its file names. */
	public void setPosition(int kit) {
		position = kit;
		player.setProgram(kit);
	}

	/** The kits of the loaded sound font. */
	public ArrayList<String> getSequences() {
		synchronized (kits) {
			return new ArrayList<>(kits);
		}
	}

	public int getSequenceIndex() {
		return position + 1;
	}

	public void setSoundFontPath(String path) {
		soundFontPath = path;
	}

	/** Where loops are picked from: the loop library's list. */
	public String getSoundFontPath() {
		if (soundFontPath == null && soundFontFile != null && soundFontFile.exists()) {
			return soundFontFile.getAbsolutePath();
		}
		return soundFontPath;
	}

	public String getFilePath(Note note) {
		return note == null ? null : new File(note.path).getParent();
	}

	/** The folder to start a chooser in, or null. */
	public File getFileFor(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		return file.isDirectory() ? file : file.getParentFile();
	}

	public boolean isDirectory(File file) {
		return file.isDirectory();
	}

	// ---- patterns, selection, clipboard ----

	public Pattern getPatternAt(float x, float y) {
		return drawer == null ? null : drawer.patternAt(x, y);
	}

	public int patternCount() {
		return patterns().size();
	}

	public Pattern getFirst() {
		return sequence == null ? null : sequence.firstPattern();
	}

	/** The pattern at the play index. */
	public Pattern getCurrent() {
		return playIndex >= 0 && playIndex < patterns().size() ? patterns().get(playIndex) : null;
	}

	public Pattern getSelectedPattern() {
		for (Pattern pattern : patterns()) {
			if (pattern.selected) {
				return pattern;
			}
		}
		return null;
	}

	public int selectedCount() {
		int count = 0;
		for (Pattern pattern : patterns()) {
			count += pattern.selected ? 1 : 0;
		}
		return count;
	}

	/** Whether there is a selection to work on. */
	public boolean isLoopable() {
		return selectedCount() > 0;
	}

	public void selectAll() {
		for (Pattern pattern : patterns()) {
			pattern.selected = true;
		}
	}

	public void clearSelection() {
		for (Pattern pattern : patterns()) {
			pattern.selected = false;
		}
	}

	public void applyChange() {
		modified = true;
		if (drawer != null) {
			drawer.reload();
			drawer.redraw();
		}
	}

	public void add(Note loop) {
		patterns().add(new Pattern(loop));
		applyChange();
	}

	public void insertBefore(Note loop, Pattern pattern) {
		patterns().add(Math.max(0, patterns().indexOf(pattern)), new Pattern(loop));
		applyChange();
	}

	/** Gives each pattern the loop's bars; its count, cymbal and velocities stay. */
	public void replaceNotes(ArrayList<Pattern> list, Note loop) {
		for (Pattern pattern : list) {
			pattern.getNotes().clear();
			pattern.getNotes().addAll(loop.bars());
		}
		applyChange();
	}

	public void remove(Pattern pattern) {
		patterns().remove(pattern);
		applyChange();
	}

	/** Reduces the pattern's velocities by a percentage of the loop's own. */
	public void setVelocity(Pattern pattern, int reduction) {
		pattern.reduction = reduction;
	}

	public void copySelection() {
		clipboard.clear();
		clipboard.addAll(copies(patterns(), true));
	}

	/** Copies of the patterns, of the selected ones only when asked. */
	private static ArrayList<Pattern> copies(ArrayList<Pattern> patterns, boolean selectedOnly) {
		ArrayList<Pattern> copies = new ArrayList<>();
		for (Pattern pattern : patterns) {
			if (pattern.selected || !selectedOnly) {
				copies.add(pattern.copy());
			}
		}
		return copies;
	}

	public int clipboardCount() {
		return clipboard.size();
	}

	public void deleteSelection() {
		patterns().removeIf(pattern -> pattern.selected);
		applyChange();
	}

	/** Pastes copies of the clipboard at the position and gives them. */
	public ArrayList<Pattern> getSelectedCopies(Position where) {
		ArrayList<Pattern> copies = copies(clipboard, false);
		int first = patterns().indexOf(getSelectedPattern());
		int at = patterns().size();
		if (first >= 0 && where == Position.BeforeSelected) {
			at = first;
		} else if (first >= 0 && where == Position.AfterSelected) {
			at = lastSelected() + 1;
		}
		patterns().addAll(at, copies);
		applyChange();
		return copies;
	}

	private int lastSelected() {
		for (int i = patterns().size() - 1; i >= 0; i--) {
			if (patterns().get(i).selected) {
				return i;
			}
		}
		return -1;
	}

	/** A selection without gaps can be repeated. */
	public boolean canRepeat() {
		int count = selectedCount();
		return count > 0 && lastSelected() - patterns().indexOf(getSelectedPattern()) + 1 == count;
	}

	/** Plays the selected run once more, right after it. */
	public void repeat() {
		patterns().addAll(lastSelected() + 1, copies(patterns(), true));
		applyChange();
	}

	// ---- files ----

	public void applySequence(SequenceData data) {
		sequence = data;
		position = data.index;
		playIndex = -1;
		started = false;
		rebuild();
		applyFx();
		if (drawer != null) {
			drawer.reload();
			drawer.redraw();
		}
	}

	public void newTrack() {
		SequenceData data = new SequenceData();
		if (sequence != null) {
			data.path = sequence.path;
			data.index = position;
		}
		applySequence(data);
	}

	public boolean isNamed() {
		return sequence != null && sequence.file != null;
	}

	public String getName() {
		return isNamed() ? FileUtils.nameOf(sequence.file) : "Untitled";
	}

	public String getSaveName() {
		return getName();
	}

	public String getDefaultName() {
		return "Drum track " + (getEntries().size() + 1);
	}

	public String pathFor(String name) {
		return FileUtils.joinPath(tracksDir, name + FILE_FILTER);
	}

	/** Names the track; its file is written at the next save. */
	public String nameFor(String name) {
		String path = pathFor(name);
		if (!new File(tracksDir).isDirectory() && !new File(tracksDir).mkdirs()) {
			return null;
		}
		sequence.file = path;
		sequence.folder = tracksDir;
		return path;
	}

	/** Saves a named track to its file; true when it was written. */
	public boolean needsSave() {
		if (!isNamed()) {
			return false;
		}
		StringBuilder text = new StringBuilder(HEADER).append('\n');
		text.append("bpm ").append(sequence.bpm).append('\n');
		text.append("soundfont ").append(sequence.path).append('\n');
		text.append("kit ").append(position).append('\n');
		text.append("fx ").append(sequence.fx).append('\n');
		for (Pattern pattern : sequence.patterns) {
			StringBuilder bars = new StringBuilder();
			for (Note bar : pattern.getNotes()) {
				bars.append(bar.muted ? '0' : '1');
			}
			text.append("pattern ").append(pattern.repeat).append(' ').append(pattern.cymbal).append(' ')
					.append(pattern.reduction).append(' ').append(bars).append(' ').append(pattern.getNote().path).append('\n');
		}
		try {
			FileUtils.writeText(new File(sequence.file), text.toString());
			return true;
		} catch (IOException x) {
			return false;
		}
	}

	/** Reads a track file; null when it is none. Lines it can't use become warnings. */
	public SequenceData parseSequence(String path, ArrayList<String> warnings) {
		ArrayList<String> lines = FileUtils.readLines(new File(path), "");
		if (lines.isEmpty() || !lines.get(0).trim().equals(HEADER)) {
			return null;
		}
		SequenceData data = new SequenceData();
		data.file = path;
		data.folder = new File(path).getParent();
		for (String line : lines.subList(1, lines.size())) {
			String[] parts = line.trim().split(" ", line.startsWith("pattern ") ? 6 : 2);
			try {
				switch (parts[0]) {
					case "bpm":
						data.bpm = Integer.parseInt(parts[1]);
						break;
					case "soundfont":
						data.path = parts.length > 1 ? parts[1] : "";
						break;
					case "kit":
						data.index = Integer.parseInt(parts[1]);
						break;
					case "fx":
						data.fx = Integer.parseInt(parts[1]);
						break;
					case "pattern":
						Pattern pattern = new Pattern(Note.read(new File(parts[5])));
						pattern.repeat = Integer.parseInt(parts[1]);
						pattern.cymbal = Integer.parseInt(parts[2]);
						pattern.reduction = Integer.parseInt(parts[3]);
						for (int i = 0; i < parts[4].length() && i < pattern.getNotes().size(); i++) {
							pattern.getNotes().get(i).muted = parts[4].charAt(i) == '0';
						}
						data.patterns.add(pattern);
						break;
					default:
						warnings.add("Unknown line: " + line);
				}
			} catch (IOException x) {
				warnings.add("Missing loop: " + parts[5]);
			} catch (RuntimeException x) {
				warnings.add("Unreadable line: " + line);
			}
		}
		return data;
	}

	/** The saved drum tracks. */
	public ArrayList<File> getEntries() {
		ArrayList<File> entries = new ArrayList<>();
		File[] files = tracksDir == null ? null : new File(tracksDir).listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().endsWith(FILE_FILTER)) {
				entries.add(file);
			}
		}
		return entries;
	}

	/** Saves a changed named track now and then, while auto save is on. */
	public void scheduleSave() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppSettings.autoSave && dirty && needsSave()) {
					dirty = false;
				}
				handler.postDelayed(this, 60000);
			}
		}, 60000);
	}
}

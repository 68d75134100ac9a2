package core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Plays the events that DrumTrack hands it through the native sound engine, keeping the position
 * in ticks on Android's clock, with a play range, looping and speed.
 */
public class Player {
	public static final int PPQ = 480;
	private static final ArrayList<Player> players = new ArrayList<>();

	public Runnable onFinished;
	/** Tempo as a factor of MathUtils.BASE_BPM. */
	public float speedFactor = 1;
	/** The sound font the engine holds. */
	public String loadedPath;

	private ArrayList<int[]> events = new ArrayList<>();
	private int length;
	private int rangeStart;
	private int rangeEnd;
	private boolean loop = true;
	private boolean playing;
	private double position;
	private long lastTime;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			update();
			if (playing) {
				handler.postDelayed(this, 10);
			}
		}
	};

	public Player() {
		players.add(this);
	}

	public static void releaseAll() {
		for (Player player : players) {
			player.stop();
		}
		players.clear();
		SoundEngine.release();
	}

	public static void setVolume(int level) {
		AppSettings.volumeLevel = level;
		SoundEngine.setVolume(level);
	}

	public boolean loadNative(String libraryDir) {
		return SoundEngine.load(libraryDir);
	}

	public boolean loadFont(String path) {
		return SoundEngine.loadFont(path);
	}

	public void setProgram(int program) {
		SoundEngine.setProgram(program);
	}

	public void setEffects(int mask) {
		SoundEngine.setEffects(mask);
	}

	/** Takes the events {tick, key, velocity} of a track of the given length and plays all of it. */
	public void setTrack(ArrayList<int[]> events, int length) {
		update();
		this.events = events;
		this.length = length;
		setRange(0, length);
	}

	public void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
		if (position < start || position >= end) {
			position = start;
		}
	}

	public int getLength() {
		return length;
	}

	public int getPosition() {
		update();
		return (int) position;
	}

	public void setPosition(int tick) {
		update();
		position = tick;
	}

	public boolean isPlaying() {
		return playing;
	}

	/** Takes up the speed factor from now on. */
	public void applySpeed(boolean now) {
		if (now) {
			update();
		}
	}

	/** Stops and plays the whole track in a loop next time. */
	public void reset() {
		stop();
		loop = true;
		setRange(0, length);
	}

	public void clearLoop() {
		loop = false;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean begin() {
		if (length == 0 || rangeEnd <= rangeStart) {
			return false;
		}
		if (position < rangeStart || position >= rangeEnd) {
			position = rangeStart;
		}
		playing = true;
		lastTime = SystemClock.uptimeMillis();
		play(position, position + 1);
		handler.removeCallbacks(step);
		handler.postDelayed(step, 10);
		return true;
	}

	public void stop() {
		update();
		playing = false;
		handler.removeCallbacks(step);
	}

	public void rewindPosition() {
		update();
		position = rangeStart;
		play(position, position + 1);
	}

	/** Moves the position on by the time passed and plays the events passed over. */
	private void update() {
		if (!playing) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		double next = position + (now - lastTime) * PPQ * MathUtils.BASE_BPM * speedFactor / 60000.0;
		lastTime = now;
		play(position + 1, Math.min(next, rangeEnd) + 1);
		if (next < rangeEnd) {
			position = next;
		} else if (loop) {
			position = rangeStart + (next - rangeEnd) % (rangeEnd - rangeStart);
			play(rangeStart, position + 1);
		} else {
			position = rangeEnd;
			playing = false;
			handler.removeCallbacks(step);
			if (onFinished != null) {
				handler.post(onFinished);
			}
		}
	}

	/** Plays the events in [from, to). */
	private void play(double from, double to) {
		for (int[] event : events) {
			if (event[0] >= from && event[0] < to) {
				SoundEngine.noteOn(event[1], event[2]);
			}
		}
	}
}

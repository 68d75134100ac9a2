/*
 * Drives the main screen's playback controls through Robolectric, and also checks DrumTrack and
 * Player on their own. The screen tests build a track with start() and added loops, press
 * controls, and let scheduled time pass with idle(ms). They then read state back through small
 * helpers: on() for the play button's stop icon, index() for the track's current pattern and at()
 * for the pattern under the player's position. The last three tests build a Player and DrumTrack
 * without the screen, so their tick and timing numbers can be traced exactly.
 */
package com.lorvira.drumloopsfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import core.*;

public class PlayTest extends AppTest {
	private void track(int n) throws Exception {
		start();
		for (int i = 0; i < n; i++) {
			addLoop(2);
		}
	}

	private <T extends View> T view(int id) {
		return app.findViewById(id);
	}

	private void play() {
		app.playClick(view(R.id.buttPlay));
	}

	private boolean on() {
		// Playing as the user sees it: true only while the play button's image was created from
		// the stop drawable.
		return shadowOf(((ImageButton) view(R.id.buttPlay)).getDrawable()).getCreatedFromResId() == R.drawable.stop;
	}

	private int index() {
		// Place of the track's current pattern in its list, which can differ from at(), which maps
		// the player's tick position instead.
		return app.drumTrack.sequence.patterns.indexOf(app.drumTrack.getCurrent());
	}

	private int at() {
		return app.drumTrack.indexAt(app.player.getPosition());
	}

	private int color(int id) {
		return ((TextView) view(id)).getCurrentTextColor();
	}

	private void drag(SeekBar bar, int value) {
		// Calls the slider's listener at once with fromUser set, as a user drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
	}

	/** Two one-bar patterns of one note each. */
	private DrumTrack pair(Player player) {
		// Only tick arithmetic is tested here, so every argument but the player is null; both
		// patterns share one Note.
		DrumTrack track = new DrumTrack(player, null, null, null, null, null);
		track.sequence = new SequenceData();
		Note note = new Note();
		note.length = Note.BAR;
		note.events.add(new int[]{0, 36, 100});
		track.sequence.patterns.add(new Pattern(note));
		track.sequence.patterns.add(new Pattern(note));
		return track;
	}

	@Test
	public void playRunsTheTrackUntilPressedAgain() throws Exception {
		start();
		play();
		// Play on an empty track only shows a toast and leaves the button off.
		assertTrue(toasted());
		assertFalse(on());
		addLoop(2);
		addLoop(2);
		play();
		assertTrue(on());
		idle(2500);
		assertEquals(1, index());
		play();
		assertFalse(on() || app.player.isPlaying());
	}

	@Test
	public void loopStartsOverElsePlaybackEnds() throws Exception {
		track(2);
		CheckBox loop = view(R.id.chkLoop);
		// Looping is on at start, shown by the accent tint on the loops button; one click turns it
		// off and the box text goes white.
		assertEquals(new PorterDuffColorFilter(Colors.accent, PorterDuff.Mode.SRC_ATOP), ((ImageButton) view(R.id.buttLoops)).getColorFilter());
		loop.performClick();
		assertEquals(Color.WHITE, loop.getCurrentTextColor());
		play();
		// 4.5 s runs past the end of both loops, so without looping playback stops by itself; with
		// looping it wraps back to pattern 0.
		idle(4500);
		assertFalse(on() || app.player.isPlaying());
		loop.performClick();
		assertEquals(Colors.accent, loop.getCurrentTextColor());
		play();
		idle(4500);
		assertTrue(on());
		assertEquals(0, index());
	}

	@Test
	public void playSelectedNeedsASelection() throws Exception {
		track(2);
		view(R.id.chkPlaySelected).performClick();
		toasted();
		play();
		assertTrue(toasted());
		assertFalse(on());
		view(R.id.buttLoops).performClick();
		tap(1);
		play();
		assertTrue(app.player.isPlaying());
		// Playback starts at the selected pattern: tick 1920 is where the second one-bar pattern
		// begins.
		assertEquals(1920, app.player.getPosition());
		app.onBackPressed();
		view(R.id.buttLoops).performClick();
		play();
		assertEquals(0, app.player.getPosition());
		assertTrue(on() && app.player.isPlaying());
	}

	@Test
	public void tapPlaysOnePatternOrJumpsToIt() throws Exception {
		track(3);
		tap(1);
		// A tap while stopped plays just that pattern: after 2.5 s the position is still inside
		// pattern 1 and the play button stays off.
		idle(2500);
		assertEquals(1, at());
		assertFalse(on());
		tap(1);
		assertFalse(app.player.isPlaying());
		play();
		tap(2);
		assertEquals(2, index());
		assertEquals(2, at());
	}

	@Test
	public void rewindGoesToTheStart() throws Exception {
		track(2);
		play();
		idle(2500);
		app.rewindClick(null);
		assertEquals(0, app.player.getPosition());
		play();
		tap(1);
		tap(1);
		app.rewindClick(null);
		assertEquals(0, app.player.getPosition());
		assertSame(app.drumTrack.getFirst(), app.selectedPattern);
	}

	@Test
	public void tempoFromSliderOrNearbyList() throws Exception {
		start();
		Button bpm = view(R.id.buttSpeed);
		SeekBar bar = view(R.id.sliderSpeed);
		bpm.performClick();
		// Slider progress is an offset from bpmMin: 117 gives progress 67, so bpmMin is 50, and
		// progress 10 means 60 bpm.
		assertEquals(AppSettings.bpmMax - AppSettings.bpmMin, bar.getMax());
		bpm.performLongClick();
		pick("117");
		assertEquals("117", bpm.getText().toString());
		assertEquals(67, bar.getProgress());
		// The speed factor is bpm over 120: 60 gives 0.5, while 117 gives 0.975, checked as 0.98
		// with zero tolerance.
		assertEquals(0.98F, app.player.speedFactor, 0);
		assertTitle("Untitled", true, "drums", 1);
		drag(bar, 10);
		assertEquals("60", bpm.getText().toString());
		assertEquals(0.5F, app.player.speedFactor, 0);
	}

	@Test
	public void effectsFollowTheBoxesAndTheLoadedTrack() throws Exception {
		start();
		view(R.id.btnFx).performClick();
		view(R.id.chkReverb).performClick();
		assertEquals(4, app.drumTrack.sequence.fx);
		assertEquals(Colors.accent, color(R.id.btnFx));
		assertEquals(Colors.accent, color(R.id.chkReverb));
		assertEquals(Color.WHITE, color(R.id.chkChorus));
		// 33 does not contain the 4 bit, so loading this track clears reverb and checks the other
		// two boxes.
		FileUtils.writeText(tracks("T.dtrack"), "drumtrack 1\nfx 33\n");
		app.ejectClick(null);
		Activity chooser = screen();
		click(chooser, R.id.fileList, 1);
		result(chooser);
		assertTrue(((CheckBox) view(R.id.chkDistortion)).isChecked() && ((CheckBox) view(R.id.chkChorus)).isChecked());
		assertFalse(((CheckBox) view(R.id.chkReverb)).isChecked());
	}

	@Test
	public void volumeIsSetAndKept() throws Exception {
		start();
		shadowOf(app).clickMenuItem(R.id.menu_vol);
		drag(view(R.id.sliderVol), 40);
		assertEquals(40, AppSettings.volumeLevel);
		controller.pause().stop().destroy();
		// Reset the static so the restored 40 can only come from saved settings.
		AppSettings.volumeLevel = 100;
		start();
		assertEquals(40, ((SeekBar) view(R.id.sliderVol)).getProgress());
	}

	@Test
	public void screenStaysOnWhilePlaying() throws Exception {
		track(1);
		// Drops any lock left from earlier tests so isHeld reflects this play press.
		ScreenLock.release();
		play();
		assertTrue(keptOn() && ScreenLock.isHeld());
		play();
		assertFalse(keptOn());
		AppSettings.keepScreenOn = false;
		play();
		assertFalse(keptOn());
	}

	private boolean keptOn() {
		return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void unverifiedCopyEndsAfterAFewPresses() {
		start();
		for (int i = 0; i < 6; i++) {
			play();
		}
		idle(2100);
		assertTrue(app.isFinishing());
	}

	@Test
	public void positionsMapToPatternsByPlaybackCount() {
		DrumTrack track = pair(null);
		Pattern first = track.getFirst();
		Pattern second = track.sequence.patterns.get(1);
		first.repeat = 2;
		second.cymbal = 49;
		second.reduction = 50;
		assertEquals(3 * Note.BAR, track.length());
		// Pattern 0 repeats twice, giving events at 0 and 1920; the second pattern starts at 3840
		// with an added key-49 event, and both its events carry velocity 50.
		assertEquals("[0, 36, 100][1920, 36, 100][3840, 49, 50][3840, 36, 50]", track.events().stream().map(Arrays::toString).collect(Collectors.joining()));
		// indexAt counts patterns, not plays: tick 3840 comes after two plays of pattern 0, yet
		// gives index 1.
		assertEquals(1, track.indexAt(2 * Note.BAR));
		// 6000 lies past the 5760-tick end: looping wraps it to 240, inside the first pattern;
		// without looping it stays on the last pattern.
		track.setPlayIndex(6000, true);
		assertSame(first, track.getCurrent());
		track.setPlayIndex(6000, false);
		assertSame(second, track.getCurrent());
	}

	@Test
	public void loopingStartsOverElseEnds() {
		Player player = new Player();
		boolean[] done = {false};
		player.onFinished = () -> done[0] = true;
		player.setTrack(new ArrayList<>(), Note.BAR);
		player.begin();
		idle(2500);
		// At the default speed a 1920-tick bar lasts 2 s, so 2.5 s wraps once and leaves a quarter
		// bar, 480 ticks.
		assertEquals(480, player.getPosition(), 1);
		player.clearLoop();
		idle(2000);
		assertFalse(player.isPlaying());
		assertEquals(Note.BAR, player.getPosition());
		assertTrue(done[0]);
	}

	@Test
	public void trackTempoIsThePlayersSpeed() {
		Player player = new Player();
		DrumTrack track = pair(player);
		track.setBpm(60);
		track.startTrack();
		player.begin();
		idle(1000);
		// At 60 bpm one second is one quarter note, so the position equals Player.PPQ.
		assertEquals(Player.PPQ, player.getPosition(), 1);
	}
}

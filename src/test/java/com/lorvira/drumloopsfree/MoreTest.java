/*
 * Covers export, settings, the help menu, turning the device, back handling, the options menu and
 * ad counting. settings opens SettingsScreen from the menu and reads its first four children, two
 * check boxes and then two fields. It sets any given values, pauses the screen to apply them,
 * hands the result back and returns what was shown. text reads a help screen's helpText view, or
 * its whole content view when that id is absent.
 */
package com.lorvira.drumloopsfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.robolectric.*;

import java.nio.*;
import java.io.File;
import java.nio.file.*;
import java.util.Arrays;

import core.*;

public class MoreTest extends AppTest {
	private File exported() {
		return new File(AppSettings.soundFontsDir, "Untitled.mid");
	}

	private View view(int id) {
		return app.findViewById(id);
	}

	private String text(Activity screen) {
		View view = screen.findViewById(R.id.helpText);
		return ((TextView) (view == null ? shadowOf(screen).getContentView() : view)).getText().toString();
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Sets the settings through the menu's screen; gives what it showed. */
	private String settings(String... set) {
		shadowOf(app).clickMenuItem(R.id.menu_settings);
		var c = Robolectric.buildActivity(SettingsScreen.class, next()).setup();
		ViewGroup g = (ViewGroup) shadowOf(c.get()).getContentView();
		String shown = "";
		for (int i = 0; i < 4; i++) {
			TextView v = (TextView) g.getChildAt(i);
			// Check boxes report their checked state and fields their text.
			shown += (i < 2 ? ((CheckBox) v).isChecked() : v.getText()) + " ";
			if (i < set.length && i < 2) {
				((CheckBox) v).setChecked(set[i].equals("on"));
			} else if (i < set.length) {
				v.setText(set[i]);
			}
		}
		// Pausing is what applies the settings, since SettingsScreen writes them in onPause.
		c.pause();
		result(c.get());
		return shown.trim();
	}

	private void help(String item) {
		shadowOf(app).clickMenuItem(R.id.menu_help);
		pick(item);
	}

	@Test
	public void exportShowsAdOnceThenScreen() throws Exception {
		start();
		app.exportSequClick(null);
		// Exporting an empty track only raises a toast.
		assertTrue(toasted());
		addLoop(0);
		app.exportSequClick(null);
		assertEquals("Ad", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		String done = "Exported to " + exported();
		assertEquals(done, text(screen()));
		AlertDialog ad = dialog();
		app.exportSequClick(null);
		// The latest dialog is still the first ad, so no second ad is shown, but the result screen
		// still opens.
		assertSame(ad, dialog());
		assertEquals(done, text(screen()));
	}

	@Test
	public void exportedFileHoldsTempoAndNotes() throws Exception {
		start();
		addLoop(0);
		addLoop(1);
		menu(0, "count", "3 times");
		menu(0, "cymbal", "49");
		menu(1, "velo");
		pickAt(3);
		view(R.id.buttSpeed).performLongClick();
		pick("118");
		app.exportSequClick(null);
		press(AlertDialog.BUTTON_POSITIVE);
		screen();
		byte[] bytes = Files.readAllBytes(exported().toPath());
		assertEquals("MThd\0\0\0\6\0\0\0\1\1\u00e0MTrk", new String(bytes, 0, 18, "ISO-8859-1"));
		// The tempo sits in the low three bytes at offset 25, and 60,000,000 / 118 gives 508474
		// microseconds per beat.
		assertEquals(60000000 / 118, ByteBuffer.wrap(bytes).getInt(25) & 0xFFFFFF);
		Note read = Note.read(exported());
		Note rock1 = Note.read(loop("Rock 1")), rock2 = Note.read(loop("Rock 2"));
		// Three repeats of Rock 1, one cymbal event per repeat, then Rock 2's events.
		assertEquals(3 * rock1.events.size() + 3 + rock2.events.size(), read.events.size());
		// assertArrayEquals on the two arrays of int[] compares each event deeply.
		assertArrayEquals(app.drumTrack.events().toArray(), read.events.toArray());
	}

	@Test
	public void settingsWidenSliderAndAutoSaveEdits() throws Exception {
		start();
		view(R.id.buttSave).performLongClick();
		press(AlertDialog.BUTTON_POSITIVE);
		settings("on", "on", "50", "300");
		// The slider max is the BPM span, 300 - 50 = 250.
		assertEquals(250, ((SeekBar) view(R.id.sliderSpeed)).getMax());
		addLoop(0);
		// Auto-save wrote the named track when the loop was added, so there is no marker and the
		// file holds one pattern.
		assertTitle("Drum track 1", false, "drums", 1);
		assertEquals(1, FileUtils.readLines(tracks("Drum track 1.dtrack"), "pattern").size());
	}

	@Test
	public void settingsAreKeptButAutoSaveStartsOff() {
		start();
		assertEquals("false true 50 250", settings("on", "off", "40", "300"));
		// 200 and 100 are refused because min is not below max, so 40 and 300 remain. Auto-save
		// resets to off after a restart.
		assertEquals("true false 40 300", settings("on", "off", "200", "100"));
		controller.pause().stop().destroy();
		start();
		assertEquals("false false 40 300", settings());
	}

	@Test
	public void helpItemsDoTheirWork() throws Exception {
		start();
		help("Introduction");
		var screen = screen();
		assertTrue(text(screen).startsWith("Build"));
		result(screen);
		pick("Tips");
		assertTrue(text(screen()).startsWith("Long-press"));
		help("Rate");
		assertEquals("market://details?id=com.lorvira.drumloopsfree", next().getDataString());
		help("Share");
		assertEquals(Intent.ACTION_CHOOSER, next().getAction());
		help("Contact");
		assertEquals("mailto:", next().getDataString());
		shadowOf(app).clickMenuItem(R.id.menu_help);
		// Entries 5 and 6 are picked by position.
		pickAt(5);
		assertTrue(text(screen()).startsWith("Drum tracks\nA drum track"));
		shadowOf(app).clickMenuItem(R.id.menu_help);
		pickAt(6);
		assertEquals("http://apps.example/help/privacypolicy.txt", next().getDataString());
		help("About");
		assertEquals("Version 1.0", shadowOf(dialog()).getMessage());
	}

	private String state() {
		return Arrays.asList(app.selectedPattern == app.drumTrack.getFirst(), ((SeekBar) view(R.id.sliderSpeed)).getProgress(),
				((TextView) view(R.id.buttSpeed)).getText(), ((CheckBox) view(R.id.chkReverb)).isChecked(), ((CheckBox) view(R.id.chkLoop)).isChecked(),
				view(R.id.fxContainer).getVisibility(), app.player.isPlaying(),
				((LinearLayout) shadowOf(app).getContentView()).getOrientation()).toString();
	}

	private void turn(String to) {
		RuntimeEnvironment.setQualifiers(to);
		// Calls onConfigurationChanged directly, so the same activity keeps its state rather than
		// being rebuilt.
		app.onConfigurationChanged(app.getResources().getConfiguration());
		idle(300);
	}

	@Test
	public void turningKeepsTheState() throws Exception {
		start();
		addLoop(0);
		tap(0);
		view(R.id.buttSpeed).performClick();
		view(R.id.sliderSpeed).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		view(R.id.btnFx).performClick();
		view(R.id.chkReverb).performClick();
		view(R.id.chkLoop).performClick();
		view(R.id.buttPlay).performClick();
		String state = state();
		// Slider 80 shows 130 BPM (80 + 50). Orientation 1 is vertical in portrait, and landscape
		// turns it to 0, horizontal.
		assertEquals("[true, 80, 130, true, false, 0, true, 1]", state);
		turn("+land");
		assertEquals(state.replace(", 1]", ", 0]"), state());
		turn("+port");
		assertEquals(state, state());
	}

	@Test
	public void backStopsThenAsksBeforeExit() throws Exception {
		start();
		addLoop(0);
		view(R.id.chkLoop).performClick();
		view(R.id.buttPlay).performClick();
		// The first back press only stops playback. The next ones ask, and only the positive
		// button finishes the app and clears the player.
		app.onBackPressed();
		assertFalse(app.player.isPlaying());
		app.onBackPressed();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(app.isFinishing());
		app.onBackPressed();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
		assertNull(app.player);
		start();
		// The loop box is off again after the restart.
		assertFalse(((CheckBox) view(R.id.chkLoop)).isChecked());
	}

	@Test
	public void menuHoldsHelpVolumeAndSettings() {
		// Built without start(), the app has no menu items yet.
		app = Robolectric.buildActivity(MainActivity.class).setup().get();
		app.menuClick(null);
		assertEquals(0, shadowOf(app).getOptionsMenu().size());
		start();
		app.menuClick(null);
		Menu menu = shadowOf(app).getOptionsMenu();
		assertEquals("Help Volume Settings", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle() + " " + menu.getItem(2).getTitle());
		shadowOf(app).clickMenuItem(R.id.menu_vol);
		assertEquals(View.VISIBLE, view(R.id.sliderVol).getVisibility());
	}

	@Test
	public void adGetsUserActionsStoreCheckKeepsTrack() {
		start();
		int actions = app.adManager.userActions;
		view(R.id.btnFx).performClick();
		// Each effects tap counts as one user action for the ad manager.
		assertEquals(actions + 1, app.adManager.userActions);
		idle(ScreenInfo.getWidth());
		assertNotSame(DrumTrack.LEGACY, app.drumTrack);
	}
}

/*
 * Writes drum track files, a "drumtrack 1" header and then one line per setting or pattern, into
 * the track folder. The tests check saving, opening through the chooser, warnings for missing or
 * broken files, the new-track question, reopening at start, preferences across restarts, font and
 * kit choice, the name prompt, parsing, and a read-then-write round trip. restart destroys the
 * activity, resets the statics and starts a fresh one, so state that survives must come from files
 * or saved preferences.
 */
package com.lorvira.drumloopsfree;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static core.AppSettings.*;

import android.view.ViewGroup;
import android.widget.*;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import core.*;

public class FileTest extends AppTest {
	File track(String name, String... lines) throws Exception {
		File file = tracks(name + ".dtrack");
		FileUtils.writeText(file, "drumtrack 1\n" + String.join("\n", lines));
		return file;
	}

	String pattern(String name) {
		return "pattern 1 0 0 1 " + loop(name);
	}

	String sf(String name) {
		return "soundfont " + new File(Storage.dir, name + ".sf2");
	}

	void copyFont() throws Exception {
		// Gives the storage folder a second font, "other", by copying the default one.
		Files.copy(new File(defaultSoundFont()).toPath(), new File(Storage.dir, "other.sf2").toPath());
	}

	String speed() {
		// Both samples show the slider at BPM minus 50, the lowest BPM: 140 gives 90 and 120 gives
		// 70.
		return app.findButton(R.id.buttSpeed).getText() + " " + ((SeekBar) app.findViewById(R.id.sliderSpeed)).getProgress();
	}

	String items(ListView list) {
		var items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add(list.getItemAtPosition(i));
		}
		return items.toString();
	}

	void open(int item) throws Exception {
		app.ejectClick(null);
		var c = screen();
		click(c, R.id.fileList, item);
		result(c);
		// The short sleep lets the background open finish before the looper runs again.
		Thread.sleep(99);
		idle(50);
	}

	EditText prompt() {
		app.findViewById(R.id.buttSave).performLongClick();
		// The name field is the first child of the dialog's custom view.
		return (EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
	}

	void restart() {
		controller.pause().stop().destroy();
		resetStatics();
		start();
	}

	@Test
	public void saveUnderANameThatReopensAtStart() throws Exception {
		start();
		addLoop(4);
		var name = prompt();
		assertEquals("Drum track 1", name.getText().toString());
		name.setText("Beat");
		press(BUTTON_POSITIVE);
		assertTitle("Beat", false, "drums", 1);
		assertEquals(pattern("Shuffle"), FileUtils.readLines(tracks("Beat.dtrack"), "pattern").get(0));
		restart();
		assertTitle("Beat", false, "drums", 1);
	}

	@Test
	public void saveButtonLeadsToTheStore() {
		start();
		app.findViewById(R.id.buttSave).performClick();
		assertTrue(dialog().isShowing());
		press(BUTTON_POSITIVE);
		assertEquals("Can't launch App store!", shadowOf(dialog()).getMessage());
		press(BUTTON_POSITIVE);
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void openAChosenTrackWithItsSoundFont() throws Exception {
		start();
		app.ejectClick(null);
		assertTrue(dialog().isShowing());
		// With no track files yet, eject shows a dialog and starts no chooser.
		assertNull(shadowOf(app).getNextStartedActivity());
		copyFont();
		track("Two", "bpm 140", sf("other"), "kit 1", "fx 5", "pattern 2 49 30 01 " + loop("Rock 2"));
		// Not a track file, so the chooser lists only ".." and Two.dtrack.
		FileUtils.writeText(tracks("notes.txt"), "");
		app.ejectClick(null);
		var c = screen();
		assertEquals(tracks("").getPath(), ((TextView) c.findViewById(R.id.fileTitle)).getText().toString());
		assertEquals("[.., Two.dtrack]", items((ListView) c.findViewById(R.id.fileList)));
		open(1);
		// "kit 1" shows as kit 2 in the title. "fx 5" sets bits 0 and 2, seen as distortion and
		// reverb checked.
		assertTitle("Two", false, "other", 2);
		assertEquals(1, app.drumTrack.patternCount());
		assertEquals("140 90", speed());
		assertTrue(app.isCheckedById(R.id.chkDistortion) && app.isCheckedById(R.id.chkReverb));
	}

	@Test
	public void openWarnsOfMissingFilesAndBrokenOnes() throws Exception {
		start();
		track("A", "soundfont /gone/drums.sf2", pattern("Gone"), pattern("Funk"));
		open(1);
		// The missing loop is dropped with a toast, and Funk alone loads as one pattern.
		assertTrue(toast().endsWith("Missing loop: " + loop("Gone")));
		assertTitle("A", false, "drums", 1);
		assertEquals(1, app.drumTrack.patternCount());
		track("B", "soundfont /gone/other.sf2");
		open(2);
		// A missing sound font is named in the toast, and the title falls back to the default
		// font.
		assertTrue(toast().contains("other.sf2"));
		assertTitle("B", false, "drums", 1);
		FileUtils.writeText(tracks("C.dtrack"), "?");
		toasted();
		// An unreadable file only raises a toast, and B stays open.
		open(3);
		assertTrue(toasted());
		assertTitle("B", false, "drums", 1);
	}

	@Test
	public void newTrackAsksOnlyWhenChangesWouldBeLost() throws Exception {
		start();
		track("Two", "bpm 140", sf("drums"), pattern("Funk"));
		open(1);
		// An unchanged track is cleared without asking. Once a loop has been added, the same click
		// asks first.
		app.newSequClick(null);
		assertEquals(0, app.drumTrack.patternCount());
		open(1);
		addLoop(1);
		app.newSequClick(null);
		assertTrue(dialog().isShowing());
		assertEquals(2, app.drumTrack.patternCount());
		press(BUTTON_POSITIVE);
		assertTitle("Untitled", true, "drums", 1);
		assertEquals(0, app.drumTrack.patternCount());
		// The cleared track is marked changed and back at the default 120 BPM.
		assertEquals("120 70", speed());
	}

	@Test
	public void lastTrackReopensUnlessItNoLongerLoads() throws Exception {
		start();
		var two = track("Two", sf("drums"), pattern("Funk"));
		open(1);
		restart();
		assertTitle("Two", false, "drums", 1);
		FileUtils.writeText(two, "?");
		// After the last track's content breaks, or it holds only the header, start falls back to
		// Untitled.
		restart();
		assertTitle("Untitled", false, "drums", 1);
		track("Two");
		restart();
		assertTitle("Untitled", false, "drums", 1);
	}

	@Test
	public void preferencesSavedOnExitAreReadAtStart() throws Exception {
		start();
		copyFont();
		track("Fast", "bpm 300", "soundfont /gone/other.sf2");
		track("X", sf("other"));
		// X loads font "other" first. Fast's font is missing, so "other" stays loaded, and that is
		// what restart shows.
		open(2);
		open(1);
		app.findViewById(R.id.chkLoop).performClick();
		// Values changed before exit are saved. Those changed after destroy are overwritten by the
		// saved preferences at start.
		keepScreenOn = false;
		app.onBackPressed();
		press(BUTTON_POSITIVE);
		controller.pause().stop().destroy();
		bpmMax = 250;
		loopEnabled = keepScreenOn = true;
		recentDirs.clear();
		resetStatics();
		start();
		assertTitle("Fast", false, "other", 1);
		assertEquals(300, bpmMax);
		assertFalse(loopEnabled || keepScreenOn || app.isCheckedById(R.id.chkLoop));
	}

	@Test
	public void soundFontSettingsLoadAFontAndKit() throws Exception {
		start();
		copyFont();
		app.sfSettingsClick(null);
		var s = screen();
		var list = (ListView) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		// Fonts come first, then the loaded font's kits, each numbered from 1.
		assertEquals("[Sound font: drums, Sound font: other, Kit 1: Standard Kit, Kit 2: Room Kit]", items(list));
		// Item 1 loads "other" and item 3 picks its second kit, which marks the track changed.
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(3);
		result(s);
		assertTitle("Untitled", true, "other", 2);
	}

	@Test
	public void namePromptRefusesEmptyAndTakenNames() throws Exception {
		start();
		track("Beat");
		var name = prompt();
		// Empty, blank, taken, and taken with surrounding spaces must all be refused with the same
		// error.
		for (String text : new String[]{"", "  ", "Beat", " Beat "}) {
			name.setText(text);
			// Clearing the error each round makes sure the check sees a fresh refusal.
			name.setError(null);
			press(BUTTON_POSITIVE);
			assertTrue(dialog().isShowing());
			assertEquals("Not possible", name.getError());
		}
	}

	@Test
	public void aSavedTrackReadsBackWhole() throws Exception {
		start();
		var a = track("A", "bpm 97", sf("drums"), "kit 1", "fx 36", "pattern 3 51 20 01 " + loop("Rock 2"), "pattern 1 0 100 1 " + loop("Funk"));
		var t = app.drumTrack;
		t.applySequence(t.parseSequence(a.getPath(), new ArrayList<>()));
		t.nameFor("B");
		assertTrue(t.needsSave());
		// B.dtrack matches A line for line, so reading and writing these lines give back the same
		// file.
		assertEquals(Files.readAllLines(a.toPath()), Files.readAllLines(tracks("B.dtrack").toPath()));
	}

	@Test
	public void unusableLinesBecomeWarnings() throws Exception {
		start();
		var warnings = new ArrayList<String>();
		var path = track("A", "bpm x", "tempo 90", pattern("Gone"), "bpm 99").getPath();
		// Bad lines become warnings in file order, and the later "bpm 99" line wins.
		assertEquals(99, app.drumTrack.parseSequence(path, warnings).bpm);
		assertEquals("[Unreadable line: bpm x, Unknown line: tempo 90, Missing loop: " + loop("Gone") + "]", warnings.toString());
	}
}

/*
 * Drives the drum track editor through the running app: adding loops, the pattern menu, the edit
 * panel and chart marks in both orientations. The last three tests work on DrumTrack and Note
 * directly for paste, repeat, replace, insert and loop reading. chart reads the chart by drawing
 * it onto a canvas that records colours and titles. marked reads the changed marker by clearing
 * the changed flag and comparing titles before and after.
 */
package com.lorvira.drumloopsfree;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.*;

import core.*;

public class EditTest extends AppTest {
	/** Each cell that the chart draws: marks s(elected), p(laying), h(ighlighted), then its title. */
	private String chart() {
		StringBuilder cells = new StringBuilder();
		// Only rectangles in the three known colours add a mark, and each text adds a title. So a
		// cell's marks come before its title, and the empty slot reads "+".
		app.findViewById(R.id.chart).draw(new Canvas() {
			public void drawRect(RectF r, Paint p) {
				int k = p.getColor();
				cells.append(k == Colors.accent ? "s " : k == 0xFF2E7D32 ? "p " : k == Color.YELLOW ? "h " : "");
			}

			public void drawText(String title, float x, float y, Paint p) {
				cells.append(title).append(", ");
			}
		});
		return cells.toString();
	}

	/** Whether the title shows the changed marker: it changes when a save would clear it. */
	private boolean marked() {
		String title = app.getTitle().toString();
		// Clearing the flag also resets the marker, so each call only sees changes made since the
		// previous call.
		app.changed = false;
		app.updateTitle();
		return !title.equals(app.getTitle().toString());
	}

	private List<int[]> events() {
		return app.drumTrack.events();
	}

	@Test
	public void addAppendsLoopsPickedFromTheLibrary() throws Exception {
		start();
		// On an empty track cell 0 is the empty slot, so the tap opens the chooser.
		tap(0);
		Activity chooser = screen();
		assertTrue(chooser instanceof FileChooserState);
		click(chooser, R.id.fileList, 4);
		assertTrue(marked());
		addLoop(1);
		assertEquals("Shuffle, Rock 2, h +, ", chart());
		// The two loops together come to three bars, and the last one added is the highlighted
		// cell.
		assertEquals(3 * Note.BAR, app.drumTrack.length());
	}

	@Test
	public void patternMenuSetsCountCymbalVelocitiesAndDeletes() throws Exception {
		start();
		addLoop(0);
		int[] first = events().get(0);
		// Choosing "2 times" doubles the only pattern, so the length becomes two bars and its
		// title gains "x2".
		menu(0, "count", "2 times");
		assertEquals(2 * Note.BAR, app.drumTrack.length());
		assertEquals("s h Rock 1 x2, +, ", chart());
		assertTrue(marked());
		menu(0, "cymbal", "49");
		// Events compare as tick, note and velocity. The added cymbal 49 sits at tick Note.BAR at
		// full velocity 100.
		assertArrayEquals(new int[]{Note.BAR, 49, 100}, events().get(13));
		menu(0, "velo");
		pickAt(5);
		assertEquals(first[2] / 2, events().get(1)[2]);
		menu(0, "velo");
		pickAt(7);
		// Velocity entry 7 silences every event. Entry 0 of the velocity list and of the cymbal
		// list then restore the first event exactly.
		assertTrue(events().stream().allMatch(event -> event[2] == 0));
		menu(0, "velo");
		pickAt(0);
		menu(0, "cymbal");
		pickAt(0);
		assertArrayEquals(first, events().get(0));
		menu(0, "delete");
		assertEquals("+, ", chart());
		assertTrue(marked());
	}

	@Test
	public void patternMenuReplacesInsertsAndMutesBars() throws Exception {
		start();
		addLoop(0);
		addLoop(1);
		menu(0, "replace");
		Activity browser = screen();
		assertTrue(browser instanceof FileBrowser);
		click(browser, R.id.fileList, 1);
		result(browser);
		menu(1, "insert");
		click(screen(), R.id.fileList, 6);
		assertEquals("Disco, Shuffle, s h Rock 2, +, ", chart());
		int count = events().size();
		Note bar = app.drumTrack.getSelectedPattern().getNotes().get(1);
		// Called only to reset the marker, so the check after muting sees just that change.
		marked();
		menu(2, "bars");
		// The bars screen's content view is itself the list. Its item 1 mutes one bar, removing
		// exactly the events of the selected pattern's note 1.
		shadowOf((ListView) shadowOf(screen()).getContentView()).performItemClick(1);
		assertEquals(count - bar.events.size(), events().size());
		assertTrue(marked());
	}

	@Test
	public void editPanelArrangesSelectedPatterns() throws Exception {
		start();
		addLoop(0);
		addLoop(1);
		addLoop(4);
		app.findViewById(R.id.buttEdit).performClick();
		// Resets the toast count. Copy, cut and paste with nothing selected must each raise a
		// toast.
		toasted();
		app.copyClick(null);
		assertTrue(toasted());
		app.cutClick(null);
		assertTrue(toasted());
		app.pasteClick(null);
		assertTrue(toasted());
		tap(0);
		tap(2);
		// Cells 0 and 2 leave a gap, so repeat only shows a dialog and the count stays at three.
		app.repeatClick(null);
		assertTrue(dialog().isShowing());
		assertEquals(3, app.drumTrack.patternCount());
		tap(2);
		app.repeatClick(null);
		app.copyClick(null);
		app.pasteClick(null);
		pickAt(1);
		app.cutClick(null);
		app.pasteClick(null);
		assertEquals("Rock 1, Rock 1, Rock 2, Shuffle, h Rock 1, +, ", chart());
		app.selectAllClick(null);
		app.selectAllClick(null);
		toasted();
		app.deleteClick(null);
		assertTrue(toasted());
		app.selectAllClick(null);
		app.deleteClick(null);
		assertEquals("+, ", chart());
	}

	/** Landscape has six columns, so AppTest's point of cell 1 lies in the empty slot. */
	@Test
	public void chartShowsHighlightAndPlayingInBothOrientations() throws Exception {
		start();
		addLoop(0);
		addLoop(1);
		String shown = chart();
		// Cell 10 lies outside every pattern, so tapping it changes nothing in the chart.
		tap(10);
		assertEquals(shown, chart());
		touch(1, ACTION_DOWN, ACTION_UP);
		assertEquals("Rock 1, h Rock 2, +, ", chart());
		// A cancel removes the highlight that the down and up left on the second cell.
		touch(1, ACTION_CANCEL);
		assertEquals("Rock 1, Rock 2, +, ", chart());
		app.findViewById(R.id.buttPlay).performClick();
		// After 2.1 seconds of play, the second pattern carries the playing mark.
		idle(2100);
		assertEquals("Rock 1, p Rock 2, +, ", chart());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle(300);
		tap(1);
		assertTrue(screen() instanceof FileChooserState);
	}

	/** One-bar loops named by the letters, the patterns at the given places selected. */
	private DrumTrack track(String names, int... selected) {
		// Builds a track without the app, from empty notes that carry only a name and a length, so
		// they add no events.
		DrumTrack track = new DrumTrack(null, null, null, null, null, null);
		track.sequence = new SequenceData();
		for (char name : names.toCharArray()) {
			track.add(loop("" + name, 1));
		}
		for (int i : selected) {
			track.sequence.patterns.get(i).selected = true;
		}
		return track;
	}

	private Note loop(String name, int bars) {
		Note loop = new Note();
		loop.name = name;
		loop.length = bars * Note.BAR;
		return loop;
	}

	private String titles(DrumTrack track) {
		String titles = "";
		for (Pattern pattern : track.sequence.patterns) {
			titles += pattern.getTitle() + ",";
		}
		return titles;
	}

	/** Paste: at the end, after the selection or before it; repeat: a run without gaps, once more after it. */
	@Test
	public void pasteAndRepeatPlaceCopies() {
		// Copying a and c out of "abcd": END appends them, AFTER places them after the last
		// selected pattern c, and BEFORE places them ahead of the first selected pattern a. The
		// array follows the enum's ordinal order.
		String[] pasted = {"a,b,c,d,a,c,", "a,b,c,a,c,d,", "a,c,a,b,c,d,"};
		for (DrumTrack.Position where : DrumTrack.Position.values()) {
			DrumTrack track = track("abcd", 0, 2);
			track.copySelection();
			track.getSelectedCopies(where);
			assertEquals(pasted[where.ordinal()], titles(track));
		}
		// a and c are not adjacent, so repeat is refused. The adjacent run b,c is repeated right
		// after c.
		assertFalse(track("abcd", 0, 2).canRepeat());
		DrumTrack track = track("abcd", 1, 2);
		assertTrue(track.canRepeat());
		track.repeat();
		assertEquals("a,b,c,b,c,d,", titles(track));
	}

	@Test
	public void replaceKeepsCountCymbalAndVelocitiesInsertGoesBefore() {
		DrumTrack track = track("abc");
		Pattern b = track.sequence.patterns.get(1);
		b.repeat = 3;
		b.cymbal = 49;
		b.reduction = 20;
		// The new two-bar loop x keeps b's repeat 3, cymbal 49 and reduction 20. y goes in front
		// of it, so the length is 1 + 1 + 2 × 3 + 1 = 9 bars.
		track.replaceNotes(new ArrayList<>(List.of(b)), loop("x", 2));
		track.insertBefore(loop("y", 1), b);
		assertEquals("a,y,x x3,c,", titles(track));
		assertEquals(9 * Note.BAR, track.length());
		// Only the cymbal adds an event. It falls at the start of x, two bars in, and its velocity
		// 100 minus reduction 20 gives 80.
		assertArrayEquals(new int[]{2 * Note.BAR, 49, 80}, track.events().get(0));
	}

	/** 96 ticks a beat: note-on 36, its note-off (running status), note-on 42 a beat in, end at 6 beats. */
	@Test
	public void readsALoopFilesNotesAndLength() throws Exception {
		Note loop = Note.read(Files.write(Files.createTempFile("loop", ".mid"), new byte[]{77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 77, 84, 114, 107, 0, 0, 0, 15,
				0, -103, 36, 100, 96, 36, 0, 0, 42, 80, -125, 96, -1, 47, 0}).toFile());
		assertArrayEquals(new int[]{480, 42, 80}, loop.events.get(1));
		assertEquals(2 * Note.BAR, loop.length);
	}
}

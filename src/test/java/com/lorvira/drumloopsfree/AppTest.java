package com.lorvira.drumloopsfree;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.regex.Pattern;

import core.AppLifecycle;
import core.FileChooserState;
import core.GraphDrawer;

/** Starts MainActivity as its user does and drives it: taps, lists, dialogs, screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<MainActivity> controller;
	protected MainActivity app;
	private int toasts;

	@Before
	public void resetStatics() {
		FileChooserState.dir = null;
		AppLifecycle.initialized = false;
		GraphDrawer.editMode = false;
		MainActivity.ready = true;
	}

	/** Starts the app with storage permission and waits until its content is loaded. */
	protected MainActivity start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		app = controller.get();
		for (int i = 0; i < 100 && !AppLifecycle.initialized; i++) {
			idle(50);
		}
		idle(300);
		return app;
	}

	/** Runs the UI thread for ms of Android time, letting background work finish too. */
	protected void idle(int ms) {
		for (int t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(3);
			} catch (InterruptedException x) {
				throw new RuntimeException(x);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	protected File ext(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** A loop file of the unpacked library. */
	protected File loop(String name) {
		return new File(app.appDir, name + ".mid");
	}

	/** A file in the drum track folder. */
	protected File tracks(String name) {
		return new File(new File(app.drumTrack.pathFor("x")).getParentFile(), name);
	}

	/** Checks the title: the name, the changed marker or none, then the sound font and its kit number. */
	protected void assertTitle(String name, boolean marked, String font, int kit) {
		String title = app.getTitle().toString();
		assertTrue(title, title.matches(Pattern.quote(name) + (marked ? "[^\\w\\s]" : "") + "\\s+\\W*\\w+\\W+" + font + "\\W+" + kit + "\\W*"));
	}

	/** Touches the chart's cell i (patterns, then the empty slot) with the given actions. */
	protected void touch(int cell, int... actions) {
		View chart = app.findViewById(R.id.chart);
		float w = chart.getWidth() / 4F;
		int rows = (app.drumTrack.patternCount() + 4) / 4;
		float h = Math.min(w * 0.75F, (float) chart.getHeight() / rows);
		long now = SystemClock.uptimeMillis();
		for (int action : actions) {
			chart.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, (cell % 4 + 0.5F) * w, (cell / 4 + 0.5F) * h, 0));
		}
	}

	protected void tap(int cell) {
		touch(cell, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		idle(400);
	}

	/** Double-taps a pattern (taps 50 ms apart) and picks entries of the lists that open. */
	protected void menu(int cell, String... picks) {
		touch(cell, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		idle(50);
		tap(cell);
		for (String item : picks) {
			pick(item);
		}
	}

	/** Builds the screen that the app started last. */
	@SuppressWarnings("unchecked")
	protected Activity screen() throws Exception {
		Intent intent = shadowOf(app).peekNextStartedActivity();
		shadowOf(app).getNextStartedActivity();
		Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished screen's result back to the app. */
	protected void result(Activity screen) {
		shadowOf(app).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle(300);
	}

	protected void click(Activity screen, int listId, int position) {
		shadowOf((ListView) screen.findViewById(listId)).performItemClick(position);
		idle(100);
	}

	/** Adds the loop library's loop at position through the empty slot and the chooser. */
	protected void addLoop(int position) throws Exception {
		tap(app.drumTrack.patternCount());
		click(screen(), R.id.fileList, position);
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Picks the entry of the open list that holds the text, in any case. */
	protected void pick(String text) {
		ListView list = dialog().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().toLowerCase().contains(text.toLowerCase())) {
				pickAt(i);
				return;
			}
		}
		fail("No entry " + text);
	}

	protected void pickAt(int position) {
		shadowOf(dialog().getListView()).performItemClick(position);
		idle(100);
	}

	protected void press(int button) {
		dialog().getButton(button).performClick();
		idle(300);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Whether a toast showed since the last call. */
	protected boolean toasted() {
		boolean shown = ShadowToast.shownToastCount() > toasts;
		toasts = ShadowToast.shownToastCount();
		return shown;
	}
}

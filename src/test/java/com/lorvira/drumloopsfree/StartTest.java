/*
 * Checks how MainActivity starts up: the storage permission request and what each answer leads to,
 * the folders, sound font list and loops unpacked at start, the empty untitled track, and how
 * lifecycle calls reach AdManager. Most tests go through start(); the permission tests build the
 * activity directly, so the permission is not granted.
 */
package com.lorvira.drumloopsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import core.AppSettings;
import core.FileUtils;

public class StartTest extends AppTest {
	@Test
	public void deniedPermissionOffersRequestAgainOrExit() {
		app = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without the permission, start-up makes no track.
		assertNull(app.drumTrack);
		ShadowActivity.PermissionsRequest first = shadowOf(app).getLastRequestedPermission();
		assertEquals(1, first.requestCode);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		app.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
		idle(300);
		// A denial brings up a dialog after a short wait; its positive button asks again with a
		// new request.
		press(AlertDialog.BUTTON_POSITIVE);
		assertNotSame(first, shadowOf(app).getLastRequestedPermission());
		assertFalse(app.isFinishing());
		// An empty result array also counts as a denial; the negative button then closes the
		// activity.
		app.onRequestPermissionsResult(1, storage, new int[0]);
		idle(300);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.isFinishing());
	}

	@Test
	public void grantedLaterRunsStartUp() {
		app = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		idle(500);
		assertNotNull(app.drumTrack.sequence);
	}

	@Test
	public void startMakesFoldersUnpacksLoopsAndShowsAnEmptyTrack() {
		start();
		assertTrue(tracks("").isDirectory());
		assertTrue(new File(AppSettings.defaultSoundFont()).isFile());
		assertEquals(6, FileUtils.readLines(app.drumTrack.soundFontFile, "").size());
		assertTrue(loop("Rock 2").isFile());
		assertTitle("Untitled", false, "drums", 1);
		assertEquals(0, app.drumTrack.patternCount());
		View edit = app.findViewById(R.id.editContainer);
		app.findViewById(R.id.buttEdit).performClick();
		assertEquals(View.VISIBLE, edit.getVisibility());
		app.findViewById(R.id.buttEdit).performClick();
		assertEquals(View.GONE, edit.getVisibility());
		// One child: the single banner that AdManager.show puts in the container after clearing
		// it.
		assertEquals(1, ((ViewGroup) app.findViewById(R.id.adContainer)).getChildCount());
	}

	@Test
	public void unpackingIsSkippedWhileTheListFileIsThere() {
		start();
		controller.pause().stop().destroy();
		// While the track's soundFontFile exists, a deleted loop stays deleted; removing that file
		// makes the next start unpack the loops again.
		assertTrue(loop("Fill").delete());
		start();
		assertFalse(loop("Fill").exists());
		controller.pause().stop().destroy();
		assertTrue(app.drumTrack.soundFontFile.delete());
		start();
		assertTrue(loop("Fill").exists());
	}

	@Test
	public void lifecycleRunsWithoutFault() {
		start();
		controller.pause();
		// The activity passes pause, resume and destroy on to AdManager, whose flags record them.
		assertTrue(app.adManager.paused);
		controller.resume();
		assertFalse(app.adManager.paused);
		controller.pause().stop().destroy();
		assertTrue(app.adManager.destroyed);
	}
}

/*
 * Starts the main screen with start() and prints its title, its pattern count and its visible view
 * tree, indented one level per depth, so a reader can inspect them; only the Untitled title is
 * asserted.
 */
package com.lorvira.drumloopsfree;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Starts the app as its user does (storage permission granted) and prints what the main screen shows. */
public class StartAppTest extends AppTest {
	@Test
	public void startApp() {
		start();
		System.out.println("Title: " + app.getTitle());
		System.out.println("Patterns: " + app.drumTrack.patternCount());
		print(app.findViewById(android.R.id.content), "");
		assertTrue(app.getTitle().toString().startsWith("Untitled"));
	}

	private void print(View view, String indent) {
		// A hidden view is skipped along with all its children, so the printout shows only what is
		// on screen.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

/*
 * Lays out the track's patterns plus a trailing add slot as a grid, with four columns in portrait
 * and six otherwise. It draws them and hit-tests touches against the same layout. cells() rebuilds
 * the list from track.sequence on each call, so drawing and patternAt share one order. A gesture
 * goes to its matching GraphAction, with the touch point stored in it before it runs.
 */
package core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.lorvira.appbase.Model.Drawing.InteractiveGraphView;

import java.util.ArrayList;

/**
 * Draws the drum track as a grid of cells, one for each pattern and a last, empty one for adding,
 * and maps touches to the cells.
 */
public class GraphDrawer implements InteractiveGraphView.ObjectDrawer {
	public static boolean editMode;
	public boolean portrait = true;
	public GraphAction onTap;
	public GraphAction onLongTap;
	public GraphAction onRelease;
	public GraphAction onCancel;
	public GraphAction onDoubleTap;
	public Pattern highlight;
	public Pattern selectedPattern;
	public boolean suppressDraw;
	DrumTrack track;
	private View view;
	private boolean playing;
	/**
	 * Stands for the empty cell. It has no notes, so its title is "+", and it is told apart from
	 * patterns by identity.
	 */
	private final Pattern addSlot = new Pattern();
	private final Paint fill = new Paint();
	private final Paint line = new Paint();
	private final Paint text = new Paint();

	@Override
	public void attach(View view) {
		this.view = view;
	}

	public void initialize() {
		// Must run before draw: without the stroke style, the outlines would be drawn as filled
		// rectangles over the cells.
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(4);
		text.setColor(Color.WHITE);
		text.setTextSize(24);
		text.setAntiAlias(true);
	}

	public void reload() {
		// Drops a highlight whose pattern has left the track.
		if (track != null && highlight != null && !cells().contains(highlight)) {
			highlight = null;
		}
	}

	public void redraw() {
		if (!suppressDraw && view != null) {
			view.invalidate();
		}
	}

	public void clearSelection() {
		highlight = null;
		if (track != null) {
			track.clearSelection();
		}
		redraw();
	}

	/** Shows the first pasted pattern; false when it is not in the track. */
	public boolean pasteAt(Pattern pattern) {
		if (!cells().contains(pattern)) {
			return false;
		}
		highlight = pattern;
		redraw();
		return true;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
		redraw();
	}

	private ArrayList<Pattern> cells() {
		ArrayList<Pattern> cells = new ArrayList<>();
		if (track != null && track.sequence != null) {
			cells.addAll(track.sequence.patterns);
		}
		cells.add(addSlot);
		return cells;
	}

	private int columns() {
		return portrait ? 4 : 6;
	}

	private RectF cell(int index, int count, int width, int height) {
		// Rows round up. A cell is as wide as a column and at most 3:4 as tall, shrunk to fit the
		// height. For example, 5 cells on 800x1000 in portrait give 2 rows, w 200 and h min(150,
		// 500) = 150, so index 4 sits at (0, 150).
		int rows = (count + columns() - 1) / columns();
		float w = (float) width / columns();
		float h = Math.min(w * 0.75F, (float) height / rows);
		float left = index % columns() * w;
		float top = index / columns() * h;
		return new RectF(left, top, left + w, top + h);
	}

	/** The pattern, or the empty slot, under a point; null outside them. */
	public Pattern patternAt(float x, float y) {
		if (view == null) {
			return null;
		}
		ArrayList<Pattern> cells = cells();
		for (int i = 0; i < cells.size(); i++) {
			if (cell(i, cells.size(), view.getWidth(), view.getHeight()).contains(x, y)) {
				return cells.get(i);
			}
		}
		return null;
	}

	@Override
	public void draw(Canvas canvas, int width, int height) {
		if (suppressDraw) {
			return;
		}
		canvas.drawColor(Color.BLACK);
		ArrayList<Pattern> cells = cells();
		// The current pattern is marked only while playing.
		Pattern current = playing && track != null ? track.getCurrent() : null;
		for (int i = 0; i < cells.size(); i++) {
			Pattern pattern = cells.get(i);
			RectF rect = cell(i, cells.size(), width, height);
			rect.inset(4, 4);
			// Colour priority runs: playing pattern green, then selected, then the add slot, which
			// is darker than the other patterns.
			fill.setColor(pattern == current ? 0xFF2E7D32 : pattern.selected ? Colors.accent : pattern == addSlot ? 0xFF303030 : 0xFF606060);
			canvas.drawRect(rect, fill);
			if (pattern == highlight || pattern == selectedPattern) {
				line.setColor(pattern == highlight ? Color.YELLOW : Color.WHITE);
				canvas.drawRect(rect, line);
			}
			canvas.drawText(pattern.getTitle(), rect.left + 8, rect.centerY(), text);
		}
	}

	@Override
	public void onGesture(int gesture, float x, float y) {
		// Gesture codes index this array as 0 tap, 1 long tap, 2 double tap, 3 release and 4
		// cancel; any other code throws ArrayIndexOutOfBoundsException.
		GraphAction[] actions = {onTap, onLongTap, onDoubleTap, onRelease, onCancel};
		GraphAction action = actions[gesture];
		if (action != null) {
			action.x = x;
			action.y = y;
			action.run();
		}
	}
}

/*
 * Routes this view's drawing and touches to one ObjectDrawer. Touches go first to a
 * GestureDetector that turns them into TAP, DOUBLE_TAP and LONG_TAP, while onTouchEvent adds
 * RELEASE on finger-up and CANCEL on cancel. Every gesture passes through gesture() with the
 * event's view-relative coordinates. Until setObjectDrawer is called, drawing and gestures are
 * dropped.
 */
package com.lorvira.appbase.Model.Drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** A view that an ObjectDrawer draws and that hands touches to it as gestures. */
public class InteractiveGraphView extends View {
	/**
	 * Gesture codes, passed as the first argument of ObjectDrawer.onGesture.
	 */
	public static final int TAP = 0;
	public static final int LONG_TAP = 1;
	public static final int DOUBLE_TAP = 2;
	public static final int RELEASE = 3;
	public static final int CANCEL = 4;

	public interface ObjectDrawer {
		void attach(View view);

		void draw(Canvas canvas, int width, int height);

		void onGesture(int gesture, float x, float y);
	}

	private ObjectDrawer drawer;
	private final GestureDetector detector;

	public InteractiveGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The detector reports a single tap only after the double-tap timeout, so a double
				// tap yields DOUBLE_TAP without a TAP before it.
				return gesture(TAP, e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return gesture(DOUBLE_TAP, e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				gesture(LONG_TAP, e);
			}
		});
	}

	public void setObjectDrawer(ObjectDrawer drawer) {
		this.drawer = drawer;
		// The drawer must be non-null, and attach runs after the field is set, so the drawer is
		// already installed when attach runs.
		drawer.attach(this);
		invalidate();
	}

	private boolean gesture(int gesture, MotionEvent event) {
		if (drawer != null) {
			drawer.onGesture(gesture, event.getX(), event.getY());
		}
		// Reports the gesture as handled even when no drawer is set.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawer != null) {
			drawer.draw(canvas, getWidth(), getHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event first, so a single tap's RELEASE arrives before its delayed
		// TAP.
		detector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			gesture(RELEASE, event);
		} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			gesture(CANCEL, event);
		}
		// Consuming every event keeps the rest of the touch stream coming to this view.
		return true;
	}
}

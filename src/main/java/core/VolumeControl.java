/*
 * Binds a 0 to 100 slider, found by id in the activity, to the player volume. refresh sets its
 * position from AppSettings.volumeLevel and sends user drags to Player.setVolume; show makes the
 * slider visible.
 */
package core;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

/** The volume slider: it sets the playback volume that AppSettings.volumeLevel keeps. */
public class VolumeControl {
	private final int sliderId;
	private final Activity activity;

	public VolumeControl(int sliderId, Activity activity) {
		this.sliderId = sliderId;
		this.activity = activity;
		refresh();
	}

	public void refresh() {
		SeekBar slider = activity.findViewById(sliderId);
		slider.setMax(100);
		slider.setProgress(AppSettings.volumeLevel);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean user) {
				// Changes made in code report user as false and never reach the player.
				if (user) {
					Player.setVolume(value);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	public void show() {
		activity.findViewById(sliderId).setVisibility(View.VISIBLE);
	}
}

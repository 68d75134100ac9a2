/*
 * Stand-in for the ad service: shows a plain "Ad" banner in the container it is given and keeps
 * its state; it loads and shows no real ads.
 */
package core;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

public class AdManager {
	private final Activity activity;
	public boolean loaded;
	public boolean paused;
	public boolean destroyed;
	public int userActions;

	public AdManager(Activity activity, boolean banner, boolean interstitial, File cacheDir) {
		this.activity = activity;
	}

	public void load() {
		loaded = true;
	}

	public void show(boolean portrait, int containerId, String bannerUnit, String interstitialUnit) {
		ViewGroup container = activity.findViewById(containerId);
		container.removeAllViews();
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.LTGRAY);
		container.addView(banner);
	}

	public void onUserAction() {
		userActions++;
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public void destroy() {
		destroyed = true;
	}
}

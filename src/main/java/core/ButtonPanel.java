package core;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import java.util.HashSet;
import java.util.LinkedHashMap;

/** Buttons that toggle: each shows one of two icons, or opens and closes its panel. */
public class ButtonPanel {
	public int activeBg;
	public int inactiveBg;
	private Activity activity;
	/** Button id: {off icon, on icon, panel id}. */
	private final LinkedHashMap<Integer, int[]> buttons = new LinkedHashMap<>();
	private final HashSet<Integer> selected = new HashSet<>();

	public ButtonPanel(Activity activity) {
		this.activity = activity;
	}

	public void bind(int buttonId, int offIcon, int onIcon) {
		buttons.put(buttonId, new int[]{offIcon, onIcon, 0});
		refresh(buttonId);
	}

	public void bind(int buttonId, int panelId) {
		buttons.put(buttonId, new int[]{0, 0, panelId});
		refresh(buttonId);
	}

	/** Finds the views anew in the activity's new layout. */
	public void bind(Activity activity) {
		this.activity = activity;
	}

	/** Gives the new state. */
	public boolean toggle(int id) {
		if (!selected.remove(id)) {
			selected.add(id);
		}
		refresh(id);
		return isSelected(id);
	}

	public void select(int id) {
		selected.add(id);
		refresh(id);
	}

	public void deselect(int id) {
		selected.remove(id);
		refresh(id);
	}

	public boolean isSelected(int id) {
		return selected.contains(id);
	}

	public void refresh(int id) {
		int[] entry = buttons.get(id);
		View button = activity.findViewById(id);
		if (entry == null || button == null) {
			return;
		}
		boolean on = isSelected(id);
		if (entry[0] != 0) {
			((ImageButton) button).setImageResource(on ? entry[1] : entry[0]);
		}
		if (entry[2] != 0) {
			activity.findViewById(entry[2]).setVisibility(on ? View.VISIBLE : View.GONE);
		}
		if (activeBg != 0) {
			button.setBackgroundResource(on ? activeBg : inactiveBg);
		}
	}

	public void refreshAll() {
		for (int id : buttons.keySet()) {
			refresh(id);
		}
	}
}

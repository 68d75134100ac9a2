/*
 * Builds a vertical form of two check boxes and two number fields filled from AppSettings, and
 * copies them back into AppSettings in onPause, so any way of leaving the screen applies them. The
 * result is set to RESULT_OK as soon as the form is built, so the caller gets the same result
 * whether or not anything changed.
 */
package core;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/** The settings that AppSettings holds; they apply when the screen closes. */
public class SettingsScreen extends Activity {
	public static DrumTrack drumTrack;
	private CheckBox autoSave;
	private CheckBox keepScreenOn;
	private EditText bpmMin;
	private EditText bpmMax;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Settings");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		autoSave = check(layout, "Save named drum tracks on every change", AppSettings.autoSave);
		keepScreenOn = check(layout, "Keep the screen on while playing", AppSettings.keepScreenOn);
		bpmMin = number(layout, "Lowest BPM", AppSettings.bpmMin);
		bpmMax = number(layout, "Highest BPM", AppSettings.bpmMax);
		setContentView(layout);
		setResult(RESULT_OK);
	}

	private CheckBox check(LinearLayout layout, String text, boolean value) {
		CheckBox box = new CheckBox(this);
		box.setText(text);
		box.setChecked(value);
		layout.addView(box);
		return box;
	}

	private EditText number(LinearLayout layout, String hint, int value) {
		EditText field = new EditText(this);
		field.setHint(hint);
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		field.setText(String.valueOf(value));
		layout.addView(field);
		return field;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppSettings.autoSave = autoSave.isChecked();
		AppSettings.keepScreenOn = keepScreenOn.isChecked();
		try {
			int min = Integer.parseInt(bpmMin.getText().toString());
			int max = Integer.parseInt(bpmMax.getText().toString());
			// The BPM range is only taken as a pair. With min 0, or with min 200 and max 100, both
			// limits keep their old values. The check boxes above are saved either way.
			if (min > 0 && min < max) {
				AppSettings.bpmMin = min;
				AppSettings.bpmMax = max;
			}
		} catch (NumberFormatException x) {
			bpmMin.setError("Not a number");
		}
	}
}

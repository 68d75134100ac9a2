package core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lorvira.drumloopsfree.R;

/** Shows a help text; coming back re-opens the help menu. */
public class HelpScreen extends Activity {
	public static final String TEXT = "text";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		((TextView) findViewById(R.id.helpText)).setText(getIntent().getStringExtra(TEXT));
		setResult(RESULT_OK);
	}
}

package droid.juning.li.transport;

import android.os.Bundle;

import java.util.Calendar;

/**
 * Month variant of AnalysisActivity.
 */
public class MonthAnalysisActivity extends AnalysisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the mode is already in place while the base onCreate runs.
		setMode(Calendar.MONTH);
		super.onCreate(savedInstanceState);
	}
}

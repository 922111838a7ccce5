/*
 * Runs the shared analysis screen in day mode; the mode is set before the parent's onCreate runs.
 */
package droid.juning.li.transport;

import android.os.Bundle;

import droid.juning.li.transport.fragment.TimeAnalysisFragment;

public class DayAnalysisActivity extends AnalysisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setMode(TimeAnalysisFragment.MODE_DAY);
		super.onCreate(savedInstanceState);
	}
	
	
}

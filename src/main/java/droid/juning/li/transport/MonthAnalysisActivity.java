/*
 * Selects TimeAnalysisFragment's month mode before the inherited onCreate runs, so that setup
 * already sees the mode.
 */
package droid.juning.li.transport;

import android.os.Bundle;

import droid.juning.li.transport.fragment.TimeAnalysisFragment;

public class MonthAnalysisActivity extends AnalysisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setMode(TimeAnalysisFragment.MODE_MONTH);
		super.onCreate(savedInstanceState);
	}
}

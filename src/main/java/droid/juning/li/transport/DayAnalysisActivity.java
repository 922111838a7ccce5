package droid.juning.li.transport;

import android.os.Bundle;

public class DayAnalysisActivity extends AnalysisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the mode is already in place during the base setup.
		setMode(1);
		super.onCreate(savedInstanceState);
	}
	
	
}

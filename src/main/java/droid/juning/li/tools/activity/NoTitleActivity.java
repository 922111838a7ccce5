package droid.juning.li.tools.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * An activity without the window title; its layout draws its own title bar.
 */
public class NoTitleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}

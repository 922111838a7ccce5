/*
 * Starts LoginActivity with a user remembered in shared preferences and checks that the login form
 * is filled from them. print then walks the view tree and writes each shown TextView's text, or
 * its hint in brackets when the text is empty.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 0: the app starts and the launcher LoginActivity shows its form. */
public class StartTest extends AppTestBase {

	@Test
	public void job0_appStartsOnLoginFormWithRememberedUser() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TransportApplication);
		// The preferences file is named after the package, opened with mode 0. commit writes
		// before the activity is opened, so the form can read the values.
		context().getSharedPreferences(context().getPackageName(), 0).edit()
				.putString("username", "10086").putString("password", "secret").commit();

		LoginActivity a = open(LoginActivity.class);

		assertEquals("10086", ((EditText) a.findViewById(R.id.et_username)).getText().toString());
		assertEquals("secret", ((EditText) a.findViewById(R.id.et_password)).getText().toString());
		// A remembered user also turns the remember toggle on, and the node button starts with the
		// node_admin text.
		assertTrue(((ToggleButton) a.findViewById(R.id.cb_remember_user)).isChecked());
		assertEquals(a.getString(R.string.node_admin), ((Button) a.findViewById(R.id.btn_select_node)).getText().toString());
		assertTrue(a.findViewById(R.id.btn_login).isShown());
		print(a.getWindow().getDecorView());
	}

	/** Prints what the screen shows, for the README's start command. */
	private static void print(View v) {
		if (v instanceof TextView && v.isShown()) {
			TextView t = (TextView) v;
			System.out.println(v.getClass().getSimpleName() + ": " + t.getText()
					+ (t.getText().length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

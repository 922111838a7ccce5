package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 0: the app starts and the launcher LoginActivity shows its form. */
public class StartTest extends AppTestBase {

	@Test
	public void job0_appStartsOnLoginFormWithRememberedUser() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TransportApplication);
		context().getSharedPreferences(context().getPackageName(), 0).edit()
				.putString("username", "10086").putString("password", "secret").commit();

		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertEquals("10086", ((EditText) a.findViewById(R.id.et_username)).getText().toString());
		assertEquals("secret", ((EditText) a.findViewById(R.id.et_password)).getText().toString());
		assertTrue(((ToggleButton) a.findViewById(R.id.cb_remember_user)).isChecked());
		assertEquals(a.getString(R.string.node_admin), ((Button) a.findViewById(R.id.btn_select_node)).getText().toString());
		assertTrue(a.findViewById(R.id.btn_login).isShown());
	}
}

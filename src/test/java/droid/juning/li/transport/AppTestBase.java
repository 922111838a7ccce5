package droid.juning.li.transport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Starts the stand-in backend and lets tests wait for AsyncT results on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores the signed-in user as LoginActivity stores it. */
	protected void signIn(String username, String usertype, int node, String company) {
		context().getSharedPreferences(context().getPackageName(), 0).edit()
				.putString("username", username).putString("usertype", usertype)
				.putInt("node", node).putString("company", company).commit();
		TransportApplication.getInstance().setUser(null);
	}

	/** Calls the backend directly, as the app's request JSON does. */
	protected JSONObject call(String method, Object params) throws Exception {
		return server.handle(new JSONObject().put("method", method).put("req_params", params));
	}

	/** Idles the main looper until the condition holds (background requests included), at most 10 s. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(20);
		}
	}
}

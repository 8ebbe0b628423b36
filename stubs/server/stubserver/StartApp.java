/*
 * The README's start command (its name keeps it out of a plain "mvn test"):
 *   mvn -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the replacement servers from stubs/, opens the app under Robolectric as Android does (the
 * application the manifest names, then the activity the manifest declares as MAIN/LAUNCHER),
 * follows the screens the app opens by itself until its network work is done, and prints the
 * front screen: its activity and its visible texts.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer.Handle backend = BackendServer.start(18080);
		ChatServer.start(); // the chat server's stand-in, up until the JVM ends
		try {
			Application app = RuntimeEnvironment.getApplication();
			Activity front = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			// Network replies arrive through the main looper; done when nothing new is started for 3 s.
			for (long quiet = System.currentTimeMillis() + 3000; System.currentTimeMillis() < quiet; Thread.sleep(50)) {
				ShadowLooper.idleMainLooper();
				Intent started = shadowOf(app).getNextStartedActivity();
				if (started != null) {
					// Unlike Android, the screen that started this one is never paused or stopped
					// here; it stays resumed beside the new one.
					front = open(started);
					quiet = System.currentTimeMillis() + 3000;
				}
			}
			System.out.println("\n== " + app.getClass().getName() + " | front screen: " + front.getClass().getName());
			print(front.getWindow().getDecorView());
		} finally {
			backend.stop();
		}
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown()) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0) {
				System.out.println("   " + t.getText());
			} else if (t.getHint() != null) {
				System.out.println("   (" + t.getHint() + ")");
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

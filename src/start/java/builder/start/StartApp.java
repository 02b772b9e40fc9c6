/*
 * Runs the MainScreen Robolectric test from a plain main method through JUnitCore. The test signs
 * up a user and runs the main looper so the sign-up answer arrives. It then builds MainActivity
 * through its whole lifecycle, runs the looper again, and prints every visible non-empty text in
 * the window, indented by depth.
 */
package builder.start;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import builder.ui.main.MainActivity;

import cn.bmob.v3.listener.SaveListener;

import com.lorrabex.bean.User;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric (the host) for a user signed in through the Bmob stand-in, and
 * prints what the main screen shows.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(MainScreen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when the run had no failures; each failure's trace has already
		// gone to stderr.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class MainScreen {

		@Test
		public void start() {
			Application app = RuntimeEnvironment.getApplication();
			User user = new User();
			user.setUsername("监理员");
			user.setPassword("start");
			user.signUp(app, new SaveListener() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(int code, String msg) {
					// A failed sign-up throws here, while idle() below runs the queued answer, so
					// the test fails before any screen is built.
					throw new IllegalStateException(msg);
				}
			});
			shadowOf(Looper.getMainLooper()).idle();

			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Lets work queued during setup() finish, so the printed tree shows loaded content.
			shadowOf(Looper.getMainLooper()).idle();
			print(activity.getWindow().getDecorView(), "");
		}

		/**
		 * Any view that is not VISIBLE hides its whole subtree. Each level adds two spaces, so a
		 * TextView two groups below the decor view prints with four spaces.
		 */
		private void print(View view, String indent) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println(indent + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent + "  ");
				}
			}
		}
	}
}

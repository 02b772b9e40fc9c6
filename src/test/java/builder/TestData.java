package builder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.SaveListener;

import com.devspark.appmsg.AppMsg;
import com.lorrabex.bean.User;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Shared test helpers: run the Bmob stand-in's pending answers, sign a user in, save a row.
 */
public class TestData {
	public static final String PASSWORD = "123456";

	/** Runs everything queued on the main looper, e.g. the stand-in's answers. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Connects or cuts the device's network; the Bmob stand-in's calls fail while it is cut. */
	public static void network(Context context, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * The text of the AppMsg strip shown last over the screen's content, or null. AppMsg shows one
	 * strip at a time, so the shown ones are then cleared and a later strip comes up at once.
	 */
	public static String message(Activity screen) {
		idle();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		View last = content.getChildAt(content.getChildCount() - 1).findViewById(android.R.id.message);
		AppMsg.cancelAll(screen);
		return last instanceof TextView ? ((TextView) last).getText().toString() : null;
	}

	/**
	 * Signs username in (signing it up first when new, with PASSWORD) and returns the signed-in
	 * User.
	 */
	public static User signIn(Context context, String username) {
		User user = new User();
		user.setUsername(username);
		user.setPassword(PASSWORD);
		// A taken username just fails here; the login below decides.
		user.signUp(context, new SaveListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
		idle();
		final String[] error = new String[1];
		User login = new User();
		login.setUsername(username);
		login.setPassword(PASSWORD);
		login.login(context, new SaveListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				error[0] = code + " " + msg;
			}
		});
		idle();
		if (error[0] != null) {
			throw new AssertionError("sign-in of " + username + " failed: " + error[0]);
		}
		return BmobUser.getCurrentUser(context, User.class);
	}

	/** Saves obj through the stand-in and returns it with its objectId. */
	public static <T extends BmobObject> T save(Context context, T obj) {
		final String[] error = new String[1];
		obj.save(context, new SaveListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				error[0] = code + " " + msg;
			}
		});
		idle();
		if (error[0] != null) {
			throw new AssertionError("save of " + obj.getTableName() + " failed: " + error[0]);
		}
		return obj;
	}
}

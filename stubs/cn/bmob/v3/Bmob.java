// Stand-in for the Bmob SDK's Bmob entry point: initialize starts a fresh in-process store.
package cn.bmob.v3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.server.BmobServer;

public class Bmob {

	/** Starts the SDK: an empty store and no signed-in user. */
	public static void initialize(Context context, String appId) {
		BmobServer.reset();
		BmobUser.reset();
	}

	/** Runs an answer later on the main looper, as the SDK answers from the network. */
	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Throws when the device has no connected network, as the SDK's calls then fail; the callers
	 * catch it and answer the listener's failure.
	 */
	static void checkNetwork(Context context) {
		ConnectivityManager cm = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (cm != null && (info == null || !info.isConnected())) {
			throw new IllegalStateException("network unavailable");
		}
	}
}

// Stand-in for the Bmob SDK's Bmob entry point: initialize starts a fresh in-process store.
package cn.bmob.v3;

import android.content.Context;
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
}

// Stand-in for the Bmob IM SDK's BmobChat: the push service that delivers messages to the signed-in user.
package cn.bmob.im;

import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.im.bean.BmobMsg;
import cn.bmob.v3.server.BmobServer;

/**
 * After start, every poll interval it broadcasts ACTION_MESSAGE (extra "msg", a BmobMsg) to the
 * app for each message addressed to the signed-in user and not yet delivered, and marks it
 * delivered.
 */
public class BmobChat {
	public static final String ACTION_MESSAGE = "cn.bmob.im.MESSAGE";

	private static BmobChat sInstance;

	private Handler mHandler;
	private Context mContext;
	private int mSeconds;

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			deliver();
			mHandler.postDelayed(this, mSeconds * 1000L);
		}
	};

	private BmobChat() {
	}

	public static synchronized BmobChat getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BmobChat();
		}
		sInstance.mContext = context.getApplicationContext();
		return sInstance;
	}

	public void init(String appId) {
	}

	/** Sets the poll interval in seconds. */
	public void startPollService(int seconds) {
		mSeconds = seconds;
	}

	/** Starts polling (again) for context's app. */
	public void start(Context context) {
		mContext = context.getApplicationContext();
		if (mHandler != null) {
			mHandler.removeCallbacks(mPoll);
		}
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(mPoll, mSeconds * 1000L);
	}

	private void deliver() {
		String me = BmobUserManager.getInstance(mContext).getCurrentUserObjectId();
		if (me == null) {
			return;
		}
		for (JSONObject row : BmobServer.find(BmobChatManager.TABLE, "toId", me)) {
			if (row.optBoolean("delivered", true)) {
				continue;
			}
			JSONObject delivered = new JSONObject();
			try {
				delivered.put("delivered", true);
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
			BmobServer.update(BmobChatManager.TABLE, row.optString("objectId"), delivered);
			mContext.sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(mContext.getPackageName())
					.putExtra("msg", BmobMsg.fromRow(row)));
		}
	}
}

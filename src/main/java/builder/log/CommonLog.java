/*
 * Sends debug messages to Android's log under one tag fixed at construction.
 */
package builder.log;

import android.util.Log;

/**
 * 带固定 tag 的日志
 */
public class CommonLog {
	private String tag;

	public CommonLog(String tag) {
		this.tag = tag;
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}
}

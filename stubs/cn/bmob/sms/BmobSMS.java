// Stand-in for the Bmob SMS SDK: no SMS is sent; each message goes to the outbox table "SMS".
package cn.bmob.sms;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.sms.exception.BmobException;
import cn.bmob.sms.listener.RequestSMSCodeListener;
import cn.bmob.v3.server.BmobServer;

/**
 * The outbox is the server's "SMS" table: one row {smsId, mobile, content, sendTime} a message.
 */
public class BmobSMS {

	public static void initialize(Context context, String appId) {
	}

	/** Keeps the message in the outbox and answers its id on the main looper. */
	public static void requestSMS(Context context, final String mobile, final String content,
			final String sendTime, final RequestSMSCodeListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int smsId = BmobServer.findAll("SMS").size() + 1;
				JSONObject row = new JSONObject();
				try {
					row.put("smsId", smsId);
					row.put("mobile", mobile);
					row.put("content", content);
					row.put("sendTime", sendTime);
				} catch (JSONException e) {
					listener.done(null, new BmobException(9015, e.getMessage()));
					return;
				}
				BmobServer.insert("SMS", row);
				listener.done(smsId, null);
			}
		});
	}
}

// Stand-in for the Bmob SDK's AsyncCustomEndpoints: calls a cloud function of the in-process server.
package cn.bmob.v3;

import org.json.JSONObject;

import android.content.Context;

import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.server.BmobServer;

public class AsyncCustomEndpoints {

	/** Runs the cloud function name with params and answers on the main looper. */
	public void callEndpoint(Context context, final String name, final JSONObject params,
			final CloudCodeListener listener) {
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				Object result;
				try {
					Bmob.checkNetwork(context);
					result = BmobServer.call(name, params == null ? new JSONObject() : params);
				} catch (Exception e) {
					listener.onFailure(BmobObject.ERROR_OTHER, String.valueOf(e.getMessage()));
					return;
				}
				listener.onSuccess(result);
			}
		});
	}
}

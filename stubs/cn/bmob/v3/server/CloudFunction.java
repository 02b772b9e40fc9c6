// Stand-in for one function of the Bmob cloud code, run in-process by BmobServer.call.
package cn.bmob.v3.server;

import org.json.JSONObject;

/**
 * One cloud function. Its result (a JSONObject, JSONArray or String) goes to the caller's
 * CloudCodeListener.onSuccess; an exception goes to onFailure with its message.
 */
public interface CloudFunction {
	Object call(JSONObject params) throws Exception;
}

// Stand-in for the Bmob IM SDK's BmobChatManager: sends messages and keeps received ones.
package cn.bmob.im;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.v3.server.BmobServer;

/**
 * Messages are rows of the server's "BmobMsg" table: belongId, belongUsername, belongAvatar,
 * toId, content, msgTime, conversationId, delivered (pushed to the receiver yet) and owners (a
 * relation: the users whose conversations hold the message).
 */
public class BmobChatManager {
	static final String TABLE = "BmobMsg";

	private Context mContext;

	private BmobChatManager(Context context) {
		mContext = context;
	}

	public static BmobChatManager getInstance(Context context) {
		return new BmobChatManager(context);
	}

	/** Sends msg to target: kept undelivered for the receiver, and in the sender's conversation. */
	public void sendTextMessage(BmobChatUser target, BmobMsg msg) {
		JSONObject row = toRow(msg);
		try {
			row.put("delivered", false);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		msg.setMsgId(BmobServer.insert(TABLE, row).optString("objectId"));
		BmobServer.addRelation(TABLE, msg.getMsgId(), "owners", msg.getBelongId());
	}

	/** Keeps a received message in the signed-in user's conversations. */
	public void saveReceiveMessage(boolean isRead, BmobMsg msg) {
		String me = BmobUserManager.getInstance(mContext).getCurrentUserObjectId();
		if (msg.getMsgId() == null || BmobServer.get(TABLE, msg.getMsgId()) == null) {
			JSONObject row = toRow(msg);
			try {
				row.put("delivered", true);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			msg.setMsgId(BmobServer.insert(TABLE, row).optString("objectId"));
		}
		JSONObject read = new JSONObject();
		try {
			read.put("isRead", isRead);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		BmobServer.update(TABLE, msg.getMsgId(), read);
		BmobServer.addRelation(TABLE, msg.getMsgId(), "owners", me);
	}

	private static JSONObject toRow(BmobMsg msg) {
		JSONObject row = new JSONObject();
		try {
			row.put("belongId", msg.getBelongId());
			row.put("belongUsername", msg.getBelongUsername());
			row.put("belongAvatar", msg.getBelongAvatar());
			row.put("toId", msg.getToId());
			row.put("content", msg.getContent());
			row.put("msgTime", msg.getMsgTime());
			row.put("conversationId", msg.getConversationId());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return row;
	}
}

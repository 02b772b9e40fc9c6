// Stand-in for the Bmob IM SDK's BmobMsg: one text message between two users.
package cn.bmob.im.bean;

import java.io.Serializable;

import org.json.JSONObject;

import android.content.Context;

import cn.bmob.im.BmobUserManager;

public class BmobMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	/** objectId of the message in the server's "BmobMsg" table; null until it is sent or kept. */
	private String msgId;
	private String belongId;
	private String belongUsername;
	private String belongAvatar;
	private String toId;
	private String content;
	private String msgTime;
	private String conversationId;

	/** A text message from the signed-in user to targetId, sent now. */
	public static BmobMsg createTextSendMsg(Context context, String targetId, String content) {
		BmobChatUser me = BmobUserManager.getInstance(context).getCurrentUser();
		BmobMsg msg = new BmobMsg();
		msg.belongId = me.getObjectId();
		msg.belongUsername = me.getUsername();
		msg.belongAvatar = me.getAvatar();
		msg.toId = targetId;
		msg.content = content;
		msg.msgTime = String.valueOf(System.currentTimeMillis() / 1000);
		msg.conversationId = conversationId(msg.belongId, targetId);
		return msg;
	}

	/** The id of the conversation between two users, the same in both directions. */
	public static String conversationId(String a, String b) {
		return a.compareTo(b) < 0 ? a + "&" + b : b + "&" + a;
	}

	/** A message as kept in the server's "BmobMsg" table. */
	public static BmobMsg fromRow(JSONObject row) {
		BmobMsg msg = new BmobMsg();
		msg.msgId = row.optString("objectId");
		msg.belongId = row.optString("belongId");
		msg.belongUsername = row.optString("belongUsername", null);
		msg.belongAvatar = row.optString("belongAvatar", null);
		msg.toId = row.optString("toId");
		msg.content = row.optString("content");
		msg.msgTime = row.optString("msgTime");
		msg.conversationId = row.optString("conversationId");
		return msg;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	/** objectId of the sender. */
	public String getBelongId() {
		return belongId;
	}

	public String getBelongUsername() {
		return belongUsername;
	}

	public String getBelongAvatar() {
		return belongAvatar;
	}

	/** objectId of the receiver. */
	public String getToId() {
		return toId;
	}

	public String getContent() {
		return content;
	}

	/** Seconds since 1970, as text. */
	public String getMsgTime() {
		return msgTime;
	}

	public String getConversationId() {
		return conversationId;
	}
}

// Stand-in for the Bmob IM SDK's BmobDB: the signed-in user's stored conversations.
package cn.bmob.im.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;

import cn.bmob.im.BmobUserManager;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.bean.BmobRecent;
import cn.bmob.v3.server.BmobServer;

/**
 * Reads the signed-in user's conversations from the in-process server's "BmobMsg" table, using
 * only rows whose owners relation holds that user. queryRecents keeps each conversation's last row
 * seen and reverses that list. With no one signed in, both queries give empty lists.
 */
public class BmobDB {
	private static final String TABLE = "BmobMsg";

	private Context mContext;

	private BmobDB(Context context) {
		mContext = context;
	}

	public static BmobDB create(Context context) {
		return new BmobDB(context);
	}

	/** The messages of one conversation that the signed-in user holds, oldest first. */
	public List<BmobMsg> queryMessages(String conversationId) {
		List<BmobMsg> msgs = new ArrayList<BmobMsg>();
		for (JSONObject row : mine()) {
			if (conversationId.equals(row.optString("conversationId"))) {
				msgs.add(BmobMsg.fromRow(row));
			}
		}
		return msgs;
	}

	/** The signed-in user's conversations, by their last message, newest first. */
	public List<BmobRecent> queryRecents() {
		String me = BmobUserManager.getInstance(mContext).getCurrentUserObjectId();
		Map<String, JSONObject> last = new LinkedHashMap<String, JSONObject>();
		for (JSONObject row : mine()) {
			String conversation = row.optString("conversationId");
			last.remove(conversation);
			last.put(conversation, row);
		}
		List<BmobRecent> recents = new ArrayList<BmobRecent>();
		for (JSONObject row : last.values()) {
			String name = row.optString("belongUsername", null);
			String avatar = row.optString("belongAvatar", null);
			String target = row.optString("belongId");
			if (target.equals(me)) {
				target = row.optString("toId");
				JSONObject user = BmobServer.get("_User", target);
				name = user == null ? null : user.optString("username", null);
				avatar = user == null ? null : user.optString("avatar", null);
			}
			recents.add(new BmobRecent(target, name, avatar, row.optString("content"),
					Long.parseLong(row.optString("msgTime"))));
		}
		Collections.reverse(recents);
		return recents;
	}

	private List<JSONObject> mine() {
		String me = BmobUserManager.getInstance(mContext).getCurrentUserObjectId();
		return me == null ? new ArrayList<JSONObject>() : BmobServer.find(TABLE, "owners", me);
	}
}

// Stand-in for the Bmob IM SDK's BmobRecent: one conversation of the signed-in user, by its last message.
package cn.bmob.im.bean;

import java.io.Serializable;

public class BmobRecent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String targetid;
	private String userName;
	private String avatar;
	private String message;
	private long time;

	public BmobRecent(String targetid, String userName, String avatar, String message, long time) {
		this.targetid = targetid;
		this.userName = userName;
		this.avatar = avatar;
		this.message = message;
		this.time = time;
	}

	/** objectId of the other user. */
	public String getTargetid() {
		return targetid;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	/** Text of the last message. */
	public String getMessage() {
		return message;
	}

	/** Seconds since 1970 of the last message. */
	public long getTime() {
		return time;
	}
}

// Stand-in for the Bmob IM SDK's BmobChatUser: a "_User" account with an avatar url.
package cn.bmob.im.bean;

import cn.bmob.v3.BmobUser;

public class BmobChatUser extends BmobUser {
	private static final long serialVersionUID = 1L;

	private String avatar;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}

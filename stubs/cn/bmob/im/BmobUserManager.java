// Stand-in for the Bmob IM SDK's BmobUserManager: the signed-in user, seen as a BmobChatUser.
package cn.bmob.im;

import android.content.Context;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.v3.BmobUser;

public class BmobUserManager {
	private Context mContext;

	private BmobUserManager(Context context) {
		mContext = context;
	}

	public static BmobUserManager getInstance(Context context) {
		return new BmobUserManager(context);
	}

	/** The signed-in user, or null. */
	public BmobChatUser getCurrentUser() {
		return BmobUser.getCurrentUser(mContext, BmobChatUser.class);
	}

	public String getCurrentUserObjectId() {
		BmobChatUser user = getCurrentUser();
		return user == null ? null : user.getObjectId();
	}

	public String getCurrentUserName() {
		BmobChatUser user = getCurrentUser();
		return user == null ? null : user.getUsername();
	}

	public void logout() {
		BmobUser.logout(mContext);
	}
}
